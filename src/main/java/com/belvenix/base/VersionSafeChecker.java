package com.belvenix.base;

import com.belvenix.log.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Class VersionSafeChecker.
 * Checks for JVM 1.5 features (enums, annotations, generics) based on the
 * class version reported by the running JVM. On older JVMs the checks
 * report the feature as absent.
 */
public class VersionSafeChecker {
    /**
     * These are class-file major versions (49 is Java 5), not product version numbers.
     */
    private static final float JVM_15_VERSION = 49;
    private static final float JVM_16_VERSION = 50;
    /**
     * Stays -1 if the property cannot be parsed, so every 1.5 feature check reports false.
     */
    private static float jvmVersion = -1;
    private static Logger log = new Logger(VersionSafeChecker.class.getName());

    static {
        String jvmVersionRaw = System.getProperty("java.class.version");
        try {
            jvmVersion = Float.parseFloat(jvmVersionRaw);
        } catch (NumberFormatException nfe) {
        }
    }

    /*
     * Returns whether the class of the passed object is an enum. On a
     * pre 1.5 JVM this always returns false.
     * If you already have a Class object, please use the isEnum(Class) method
     * instead.
     */
    public static boolean isEnum(Object obj) {
        // Throws NullPointerException on a null obj.
        return isEnum(obj.getClass());
    }

    /*
     * Returns whether the passed Class is an enum. On a pre 1.5 JVM this
     * always returns false.
     */
    public static boolean isEnum(Class clazz) {
        // The guard keeps Class.isEnum from running on JVMs that lack it.
        if (jvmVersion >= JVM_15_VERSION) {
            return clazz.isEnum();
        }
        return false;
    }

    /*
     * Returns whether the class of the passed object is an annotation. On a
     * pre 1.5 JVM this always returns false.
     * If you already have a Class object, please use the isAnnotation(Class) method
     * instead.
     */
    public static boolean isAnnotation(Object obj) {
        return (isAnnotation(obj.getClass()));
    }

    /*
     * Returns whether the passed Class is an annotation. On a pre 1.5 JVM
     * this always returns false.
     */
    public static boolean isAnnotation(Class clazz) {
        if (jvmVersion >= JVM_15_VERSION) {
            return clazz.isAnnotation();
        }
        return false;
    }

    public static boolean jvmSupportsGenerics() {
        boolean genericsUseable = false;
        if (jvmVersion >= JVM_15_VERSION) {
            genericsUseable = true;
        }
        return genericsUseable;
    }

    /*
     * Returns a List of GenericParameterNodes, one GenericParameterNode
     * for each parameter to the method.
     */
    public static List getGenericParameterTypes(Method method) {
        ArrayList parameterTree = new ArrayList();

        if (method == null) {
            return parameterTree;
        }

        Class[] parameterClasses = method.getParameterTypes();

        // If we're on a non-generic JVM, then we just wrap every parameter
        // in a GenericParamterNode, and bail right here.
        if (jvmVersion < JVM_15_VERSION) {
            // Pre-1.5 JVMs give one flat node per raw parameter class, with no child tree.
            for (int i = 0; i < parameterClasses.length; i++) {
                parameterTree.add(new GenericParameterNode(parameterClasses[i]));
            }
            return parameterTree;
        }

        Type[] parameterTypes = method.getGenericParameterTypes();

        GenericParameterNode node = null;
        for (int i = 0; i < parameterTypes.length; i++) {

            //
            // If we have a parameterized type (like with a generic), then we 
            // parse the generic into a tree.
            //
            if (parameterTypes[i] instanceof ParameterizedType) {
                ParameterizedType paramType =
                        (ParameterizedType)parameterTypes[i];
                node = buildGenericParameterTree(paramType);
            } else {
                // Assumes every non-parameterized type is a Class; a type variable, wildcard or
                // generic array would fail this cast.
                node = new GenericParameterNode((Class)parameterTypes[i]);
            }

            parameterTree.add(node);
        }

        return parameterTree;
    }

    /*
     * Returns a GenericParameterNode tree representing the output of the
     * specified method. If the method is null, then 'null' is returned, 
     * and if the method returns a non-parameterized type, then the root level
     * of the return type has been filled in, but there is no child tree.
     */
    public static GenericParameterNode getGenericReturnType(Method method) {
        if (method == null) {
            return null;
        }

        GenericParameterNode node = new GenericParameterNode();

        //
        // If we're not on a 1.5 JVM, then we have no generics, and we just
        // grab the return types from the old fashioned way.
        //
        if (jvmVersion < JVM_15_VERSION) {
            node.addClass(method.getReturnType());
            return node;
        }

        Type returnType = method.getGenericReturnType();

        //
        // If we're returning a parameterizedType, then we build a tree for it,
        // otherwise we just pop it in as the root of the return type.
        //
        if (returnType instanceof ParameterizedType) {
            ParameterizedType returnParamType = (ParameterizedType)returnType;
            node = buildGenericParameterTree(returnParamType);
        } else {
            // Same Class cast assumption as for parameters; a type variable return type would fail
            // here.
            node.addClass((Class)returnType);
        }

        return node;
    }

    /*
     * Builds an entire tree of GenericParameterNodes out of the specified
     * ParamterizedType.  This builds the children by calling itself 
     * recursively.
     */
    private static final GenericParameterNode buildGenericParameterTree(ParameterizedType paramType) {
        GenericParameterNode node = new GenericParameterNode();
        Type[] types = paramType.getActualTypeArguments();

        // A single Class type argument is recorded as the only child of
        // the raw type.
        if (types.length == 1 && types[0] instanceof Class) {
            node.addClass((Class)paramType.getRawType());
            node.setChildNode(new GenericParameterNode((Class)types[0]));
            return node;
        }

        node.addClass((Class)paramType.getRawType());
        for (int i = 0; i < types.length; i++) {
            if (types[i] instanceof Class) {
                // If the child node hasn't been built out, create one,
                // otherwise just add the class to the existing node.
                if (node.getChildNode() == null) {
                    node.setChildNode(new GenericParameterNode((Class)types[i]));
                } else {
                    node.getChildNode().addClass((Class)types[i]);
                }
            } else {
                // A nested generic replaces any child built so far, so Map<String,List<X>> loses
                // the String child.
                GenericParameterNode child = buildGenericParameterTree((ParameterizedType)types[i]);
                node.setChildNode(child);
            }
        }

        return node;
    }

    public static class GenericParameterNode {

        private List classes;
        private GenericParameterNode childNode;

        public Class getClassByIndex(int index) {
            // Negative indexes are not checked and make the list throw.
            if (index < classes.size()) {
                return (Class)classes.get(index);
            }
            return null;
        }

        public void addClass(Class clazz) {
            classes.add(clazz);
        }

        public GenericParameterNode getChildNode() {
            return childNode;
        }

        public void setChildNode(GenericParameterNode node) {
            this.childNode = node;
        }

        public GenericParameterNode() {
            this(null);
        }

        public GenericParameterNode(Class clazz) {
            classes = new ArrayList();
            // The no-arg constructor passes null, which gives an empty class list.
            if (clazz != null) {
                classes.add(clazz);
            }
            childNode = null;
        }

    }

}
