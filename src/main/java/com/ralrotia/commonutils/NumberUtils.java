package com.ralrotia.commonutils;

/**
 * Another name of {@link NumberParser}.
 */
public class NumberUtils extends NumberParser {

    public static long toLong(String numberStr) {
        return parseLong(numberStr);
    }
}
