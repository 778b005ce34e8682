/*
 * A holder with public, mutable fields and no logic: an int, seven byte arrays, two strings and a
 * long, all zero or null until assigned.
 */
package com.tencent.falco.login.impl.wtlogin;

/**
 * The tickets of a WtLogin QQ login.
 */
public class TicketInfo {
    public int loginType;
    public byte[] a2;
    public byte[] originalA2;
    public byte[] st;
    public byte[] skey;
    public byte[] originalSkey;
    public byte[] stkey;
    public byte[] pSkey;
    public String openid;
    public String access_token;
    public long originalQQ;
}
