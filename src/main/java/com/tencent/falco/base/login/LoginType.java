/*
 * Names the two login platforms, QQ and WeChat ("Weixin").
 */
package com.tencent.falco.base.login;

public enum LoginType {
    QQ, Weixin
}
