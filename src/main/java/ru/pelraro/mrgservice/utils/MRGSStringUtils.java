/*
 * True for null or for a string of length zero.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSStringUtils {

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
