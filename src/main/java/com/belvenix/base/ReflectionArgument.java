package com.belvenix.base;

/**
 * A value offered to a reflectively called method, with the type it is offered as.
 * An adaptable value may be converted to the parameter's type (a Map to a bean, a String to a
 * number); a bean-convertible one may become a bean built from its Map.
 */
public class ReflectionArgument {

    public Class type;
    public Object value;
    public boolean adaptable;
    public boolean beanConvertible;

    public ReflectionArgument(Class type, Object value, boolean adaptable, boolean beanConvertible) {
        this.type = type;
        this.value = value;
        this.adaptable = adaptable;
        this.beanConvertible = beanConvertible;
    }

    public ReflectionArgument(Class type, Object value) {
        // This constructor marks the value as adaptable and bean-convertible; use the
        // four-argument one to require an exact type.
        this(type, value, true, true);
    }
}
