package com.belvenix.base;

/**
 * A method call as a method name and its arguments, to be replayed later.
 */
public class MethodArgPair {

    private String methodName;
    private Object[] args;

    public MethodArgPair(String methodName, Object[] args) {
        this.methodName = methodName;
        // The array is kept by reference, so later changes to it show through getArgs.
        this.args = args;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }
}
