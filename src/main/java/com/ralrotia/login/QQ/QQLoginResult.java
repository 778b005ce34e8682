/*
 * Serializable so it can travel as an intent extra.
 */
package com.ralrotia.login.QQ;

import java.io.Serializable;

public class QQLoginResult implements Serializable {
    public int status;
    public int errorCode;
    public String errorDetail;
    public String data;
}
