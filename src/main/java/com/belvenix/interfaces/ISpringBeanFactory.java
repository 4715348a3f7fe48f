package com.belvenix.interfaces;

import javax.servlet.ServletContext;

/**
 * Looks up beans in the web application's Spring context (served by the Spring module).
 */
public interface ISpringBeanFactory {
    /**
     * Returns Object, so callers cast the bean to the type they expect.
     */
    Object getBean(ServletContext servletContext, String bean) throws Exception;
    Object getBeanFactory(ServletContext servletContext) throws Exception;
}
