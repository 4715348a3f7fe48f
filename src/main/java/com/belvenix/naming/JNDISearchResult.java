/*
 * Holds an object found by a JNDI search, together with its context path, name, full name and
 * class name, all in final fields set once by the constructor.
 */
package com.belvenix.naming;

/**
 * An object found by JNDI.searchTreeForClass, with where it was found.
 */
public class JNDISearchResult {

    public final String contextPath;
    public final String name;
    public final String fullName;
    public final String className;
    public final Object object;

    public JNDISearchResult(String contextPath, String name, String fullName, String className, Object object) {
        this.contextPath = contextPath;
        this.name = name;
        this.fullName = fullName;
        this.className = className;
        this.object = object;
    }
}
