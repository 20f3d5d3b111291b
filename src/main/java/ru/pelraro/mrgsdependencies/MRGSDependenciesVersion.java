/*
 * Holds the framework version, build number and protocol version as public string constants that
 * other code reads.
 */
package ru.pelraro.mrgsdependencies;

/**
 * These static final string literals are compile-time constants, so code that uses them keeps the
 * old values until it is recompiled.
 */
public class MRGSDependenciesVersion {

    /**
     * Версия фреймворка
     */
    public static final String FRAMEWORK_VERSION = "3.8.137";

    /**
     * Номер сборки
     */
    public static final String FRAMEWORK_BUILD = "11178";

    /**
     * Версия протокола
     */
    public static final String PROTOCOL_VERSION = "1.0";

}
