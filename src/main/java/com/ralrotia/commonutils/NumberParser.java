/*
 * Converts strings to long, float or int without throwing. Null, empty or malformed input yields
 * 0, and the NumberFormatException from a malformed value is only printed as a stack trace.
 */
package com.ralrotia.commonutils;

public class NumberParser {
    /**
     * 安全数据解析,避免Parse问题出现
     *
     * @param numberStr num
     * @return num
     */
    public static long parseLong(String numberStr) {
        long number = 0;
        // The null and empty check skips parsing entirely, so those inputs print no stack trace.
        // An input such as "12a" fails to parse and the default 0 is returned.
        if(numberStr != null && !numberStr.isEmpty()){
            try {
                number = Long.parseLong(numberStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return number;
    }

    public static float parseFloat(String numberStr) {
        float number = 0;
        if(numberStr != null && !numberStr.isEmpty()){
            try {
                number =Float.valueOf(numberStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return number;
    }

    public static int parseInt(String numberStr) {
        int number = 0;
        if(numberStr != null && !numberStr.isEmpty()){
            try {
                // A value beyond int range, such as "3000000000", also throws and so returns 0.
                number = Integer.valueOf(numberStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return number;
    }
}
