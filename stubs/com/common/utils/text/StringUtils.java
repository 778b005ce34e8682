// Stand-in for the string helper of the app maker's shared library, which no registry serves: the one
// check its callers use.
package com.common.utils.text;

public class StringUtils {

    /** True for null or "". */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
