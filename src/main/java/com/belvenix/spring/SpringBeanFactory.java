package com.belvenix.spring;

import com.belvenix.interfaces.ISpringBeanFactory;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * How to get a hold of SmartClient beans that are registered within Spring.
 */
public class SpringBeanFactory implements ISpringBeanFactory {

    /**
     * Return a bean from the appropriate bean factory.
     * @param servletContext the ServletContext for looking up the factory
     * @param bean The bean and bean-id to look up from the bean factory.
     * @return a configured instance of the bean
     * @throws Exception
     */
    public Object getBean(ServletContext servletContext, String bean) throws Exception {
        // This throws IllegalStateException when no root web application context is registered.
        BeanFactory beanFactory = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        // An unknown bean name raises an exception rather than returning null.
        return beanFactory.getBean(bean);
    }

    /**
     * The web application's root Spring context, where getBean finds its beans.
     * @param servletContext the ServletContext for looking up the factory
     * @return the bean factory
     */
    public Object getBeanFactory(ServletContext servletContext) throws Exception {
        return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
    }
}
