/*
 * Holds the offer id that the Midas payment service uses.
 */
package com.tencent.falco.base.config;

public class MidasConfig {
    public String offerId;
}
