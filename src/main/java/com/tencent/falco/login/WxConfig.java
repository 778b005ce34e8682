/*
 * Declares an empty class with no fields or methods.
 */
package com.tencent.falco.login;

public class WxConfig {
}
