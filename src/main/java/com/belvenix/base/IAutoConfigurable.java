package com.belvenix.base;

/**
 * Marks a class whose public fields Config.getClassInstance sets from "key.fieldName" settings.
 */
public interface IAutoConfigurable {
}
