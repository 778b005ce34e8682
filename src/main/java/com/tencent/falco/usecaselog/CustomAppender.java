/*
 * Maps the five log levels of ICustomLogAppender onto the matching Logs calls, passing tag and
 * message through unchanged; every method returns 0 whatever the logging call does.
 */
package com.tencent.falco.usecaselog;

import com.tencent.falco.base.ICustomLogAppender;
import com.tencent.mtt.log.access.Logs;

public class CustomAppender implements ICustomLogAppender {
    @Override
    public int v(String s, String s1) {
        Logs.v(s, s1);
        return 0;
    }

    @Override
    public int d(String s, String s1) {
        Logs.d(s, s1);
        return 0;
    }

    @Override
    public int i(String s, String s1) {
        Logs.i(s, s1);
        return 0;
    }

    @Override
    public int w(String s, String s1) {
        Logs.w(s, s1);
        return 0;
    }

    @Override
    public int e(String s, String s1) {
        Logs.e(s, s1);
        return 0;
    }
}
