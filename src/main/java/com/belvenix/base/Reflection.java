/*
 * Loads classes through the thread's context class loader and calls methods reflectively.
 * invokeMethod and invokeStaticMethod pick the first public method whose name matches and whose
 * parameter types accept the arguments as given (argsFit), with no conversion. adaptArgsAndInvoke
 * instead builds each argument through adaptValue, which converts values: collections element by
 * element, Maps into beans through DataTools.setProperties, and text or numbers into the boxed
 * scalar types. wrapper and defaultValue let primitive parameters be checked as their boxed
 * classes and receive zero or false when there is no value.
 */
package com.belvenix.base;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.collections.SequencedHashMap;

/**
 * Reflection helpers: loading and creating classes, and calling methods with arguments adapted
 * to their parameter types.
 */
public class Reflection {

    /**
     * The context loader is tried first; when there is none, or it throws ClassNotFoundException,
     * Class.forName uses this class's own loader, and that loader's ClassNotFoundException reaches
     * the caller.
     */
    public static Class classForName(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            if (loader != null) return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            // fall through to this class's own loader
        }
        return Class.forName(className);
    }

    /**
     * Needs a no-argument constructor that is accessible from here; otherwise
     * getDeclaredConstructor or newInstance throws, and an exception thrown by the constructor
     * arrives wrapped in InvocationTargetException.
     */
    public static Object newInstance(Class theClass) throws Exception {
        return theClass.getDeclaredConstructor().newInstance();
    }

    public static Object newInstance(String className) throws Exception {
        return newInstance(classForName(className));
    }

    public static Object instantiateClass(String className) throws Exception {
        return newInstance(className);
    }

    public static Throwable getRealTargetException(Throwable t) {
        return Logger.getRealTargetException(t);
    }

    /**
     * True when any one parameter, in any position, is the type or a supertype of it; for example
     * a method (String, Map) takes a HashMap.
     */
    public static boolean methodTakesArgType(Method method, Class type) {
        Class[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) if (params[i].isAssignableFrom(type)) return true;
        return false;
    }

    // calls the public method of that name whose parameters take the arguments
    public static Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
        // getMethods includes inherited public methods in no guaranteed order, so among overloads
        // the first that fits wins; an exception thrown by the method reaches the caller wrapped
        // in InvocationTargetException.
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodName) && argsFit(methods[i].getParameterTypes(), args)) {
                return methods[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
    }

    public static Object invokeStaticMethod(String className, String methodName, Object arg) throws Exception {
        Class theClass = classForName(className);
        Method[] methods = theClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            // Only static methods that take exactly one parameter can match.
            if (methods[i].getName().equals(methodName) && Modifier.isStatic(methods[i].getModifiers())
                && argsFit(methods[i].getParameterTypes(), new Object[] {arg})) {
                try {
                    return methods[i].invoke(null, new Object[] {arg});
                } catch (InvocationTargetException e) {
                    // the method's own exception, as a direct call throws it
                    if (e.getTargetException() instanceof Exception) throw (Exception)e.getTargetException();
                    // An Error or other non-Exception cause stays wrapped, since this method
                    // declares only Exception.
                    throw e;
                }
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }

    /**
     * The argument count must equal the parameter count; a null argument fits any parameter, and
     * any other argument must be an instance of the parameter's boxed class, so an Integer fits
     * int but not long.
     */
    private static boolean argsFit(Class[] params, Object[] args) {
        if (params.length != args.length) return false;
        for (int i = 0; i < params.length; i++) {
            if (args[i] != null && !wrapper(params[i]).isInstance(args[i])) return false;
        }
        return true;
    }

    // the bean's properties as data source field definitions: name and type
    public static List getBeanFields(String className) throws Exception {
        // Passing Object.class as the stop class leaves out the "class" property that getClass
        // would add; the SequencedHashMap keeps "name" before "type" in each field.
        BeanInfo info = Introspector.getBeanInfo(classForName(className), Object.class);
        PropertyDescriptor[] props = info.getPropertyDescriptors();
        List fields = new ArrayList();
        for (int i = 0; i < props.length; i++) {
            Map field = new SequencedHashMap();
            field.put("name", props[i].getName());
            field.put("type", fieldType(props[i].getPropertyType()));
            fields.add(field);
        }
        return fields;
    }

    /**
     * int, long, short, byte and their wrappers become integer; any other Number, such as Double
     * or BigDecimal, becomes float; Date and its subclasses become date; everything else,
     * including String and char, becomes text.
     */
    private static String fieldType(Class type) {
        type = wrapper(type);
        if (type == Integer.class || type == Long.class || type == Short.class || type == Byte.class) return "integer";
        if (Number.class.isAssignableFrom(type)) return "float";
        if (type == Boolean.class) return "boolean";
        if (java.util.Date.class.isAssignableFrom(type)) return "date";
        return "text";
    }

    public static Object adaptArgsAndInvoke(Object target, Method method, ReflectionArgument[] requiredArgs,
                                            ReflectionArgument[] optionalArgs) throws Exception {
        return adaptArgsAndInvoke(target, method, requiredArgs, optionalArgs, null);
    }

    /**
     * Calls method with an argument for each parameter: a parameter of an optional argument's type
     * (other than Object) takes that argument; the required arguments fill the other parameters in
     * order; a parameter left over takes an optional argument that can be adapted to it, or null.
     */
    public static Object adaptArgsAndInvoke(Object target, Method method, ReflectionArgument[] requiredArgs,
                                            ReflectionArgument[] optionalArgs, Object dataSource) throws Exception {
        Class[] params = method.getParameterTypes();
        Object[] args = new Object[params.length];
        int required = requiredArgs == null ? 0 : requiredArgs.length;
        // More required arguments than parameters could never all be placed, so the call is
        // refused before anything is invoked.
        if (required > params.length) {
            throw new IllegalArgumentException(method.getName() + " takes " + params.length + " arguments, not " + required);
        }
        int nextRequired = 0;
        // Example: for m(RequestContext, String, int) with required ["x", "5"] and an optional
        // RequestContext, slot 0 takes the context, slot 1 takes "x", and slot 2 takes "5" adapted
        // to Integer 5.
        for (int i = 0; i < params.length; i++) {
            ReflectionArgument match = null;
            // Object parameters are skipped in this search, because every optional argument would
            // match them and take the slot from a required one.
            for (int j = 0; optionalArgs != null && params[i] != Object.class && j < optionalArgs.length && match == null; j++) {
                ReflectionArgument arg = optionalArgs[j];
                if (arg.type != null && params[i].isAssignableFrom(arg.type)) match = arg;
            }
            // Required arguments are used strictly in order, and one that can't be adapted throws
            // instead of moving on to the next slot.
            if (match == null && nextRequired < required) {
                args[i] = adaptValue(params[i], null, requiredArgs[nextRequired++], null, dataSource, null, null, null);
                continue;
            }
            // A parameter left over here may take the first bean-convertible optional Map, built
            // into a bean when the parameter is a bean class; otherwise it gets null, or zero or
            // false for a primitive.
            if (optionalArgs != null) {
                for (int j = 0; j < optionalArgs.length && match == null; j++) {
                    ReflectionArgument arg = optionalArgs[j];
                    if (arg.beanConvertible && arg.value instanceof Map && isBeanClass(params[i])) match = arg;
                }
            }
            args[i] = match == null ? defaultValue(params[i])
                                    : adaptValue(params[i], null, match, null, dataSource, null, null, null);
        }
        return method.invoke(target, args);
    }

    /**
     * The argument's value as the target type: as it is when it already fits; a collection's
     * elements adapted to the element class (javaClass, or the generic parameter's); a Map made
     * into a bean; a scalar converted.
     */
    public static Object adaptValue(Class targetType, VersionSafeChecker.GenericParameterNode genericInfo,
                                    ReflectionArgument arg, Object context, Object dataSource,
                                    Class javaClass, Class javaCollectionClass, Class javaKeyClass) throws Exception {
        Object value = arg.value;
        // A null value becomes the type's default, so a missing int argument is passed as 0.
        if (value == null) return defaultValue(targetType);
        if (Collection.class.isAssignableFrom(targetType) && value instanceof Collection) {
            Class elementClass = javaClass != null ? javaClass : (genericInfo != null ? genericInfo.getClassByIndex(0) : null);
            // The result is always a new collection: javaCollectionClass when given, the target
            // type itself when it is concrete, or for an interface the first of ArrayList, HashSet
            // and TreeSet it accepts, else LinkedList; so List gets ArrayList, Set gets HashSet,
            // SortedSet gets TreeSet and Queue gets LinkedList.
            Class collectionClass = javaCollectionClass != null ? javaCollectionClass
                                  : (!targetType.isInterface() ? targetType
                                  : targetType.isAssignableFrom(ArrayList.class) ? ArrayList.class
                                  : targetType.isAssignableFrom(HashSet.class) ? HashSet.class
                                  : targetType.isAssignableFrom(TreeSet.class) ? TreeSet.class : LinkedList.class);
            Collection result = (Collection)newInstance(collectionClass);
            for (Iterator i = ((Collection)value).iterator(); i.hasNext(); ) {
                Object element = i.next();
                // Elements are adapted only when an element class is known; nulls pass through
                // unchanged, and each element keeps the parent argument's adaptable and
                // beanConvertible flags.
                result.add(elementClass == null || element == null ? element
                           : adaptValue(elementClass, null, new ReflectionArgument(element.getClass(), element, arg.adaptable, arg.beanConvertible),
                                        context, dataSource, null, null, null));
            }
            return result;
        }
        Class target = wrapper(targetType);
        // A value already of the boxed target type is returned as it is, so an Integer for an int
        // parameter needs no conversion.
        if (target.isInstance(value)) return value;
        if (!arg.adaptable) {
            throw new IllegalArgumentException("Can't pass a " + value.getClass().getName() + " as " + targetType.getName());
        }
        if (value instanceof Map && arg.beanConvertible && isBeanClass(targetType)) {
            // javaClass, when given, chooses the bean's class over the declared target type.
            Object bean = newInstance(javaClass != null ? javaClass : targetType);
            DataTools.setProperties((Map)value, bean, dataSource);
            return bean;
        }
        // Scalars are converted from the trimmed text, but a Number headed for Integer, Long,
        // Double or Float is converted numerically, so a Double 2.9 becomes int 2 instead of
        // failing to parse; a String target gets the untrimmed text.
        String s = value.toString().trim();
        if (target == String.class) return value.toString();
        if (target == Integer.class) return Integer.valueOf(value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(s));
        if (target == Long.class) return Long.valueOf(value instanceof Number ? ((Number)value).longValue() : Long.parseLong(s));
        if (target == Double.class) return Double.valueOf(value instanceof Number ? ((Number)value).doubleValue() : Double.parseDouble(s));
        if (target == Float.class) return Float.valueOf(value instanceof Number ? ((Number)value).floatValue() : Float.parseFloat(s));
        if (target == Short.class) return Short.valueOf(s);
        if (target == Boolean.class) return DataTools.asBooleanObject(value);
        // Any other target type, such as Character or BigDecimal, is not converted here.
        throw new IllegalArgumentException("Can't adapt a " + value.getClass().getName() + " to " + targetType.getName());
    }

    /**
     * A bean class is a concrete, non-array class outside the java.* packages, so a Map is turned
     * only into an application class and never into a String or Date.
     */
    private static boolean isBeanClass(Class type) {
        return !type.isPrimitive() && !type.isInterface() && !type.isArray() && !Modifier.isAbstract(type.getModifiers())
            && !type.getName().startsWith("java.");
    }

    /**
     * Method.invoke rejects null for a primitive parameter, so each primitive gets its zero or
     * false; int is the last case.
     */
    private static Object defaultValue(Class type) {
        if (!type.isPrimitive()) return null;
        if (type == boolean.class) return Boolean.FALSE;
        if (type == char.class) return Character.valueOf((char)0);
        if (type == long.class) return Long.valueOf(0);
        if (type == double.class) return Double.valueOf(0);
        if (type == float.class) return Float.valueOf(0);
        if (type == short.class) return Short.valueOf((short)0);
        if (type == byte.class) return Byte.valueOf((byte)0);
        return Integer.valueOf(0);
    }

    /**
     * Boxing lets isInstance checks treat primitive parameters as their wrappers; char is the only
     * primitive left for the last line, since void is never a parameter type.
     */
    private static Class wrapper(Class type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
