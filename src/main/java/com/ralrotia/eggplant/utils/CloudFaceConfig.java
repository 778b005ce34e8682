package com.ralrotia.eggplant.utils;

/**
 * The app id and licence of the face verification SDK. This build has none of its own, so both
 * are empty and the SDK decides what that means.
 */
public class CloudFaceConfig {

    public static String getAppId() {
        return "";
    }

    public static String getLicense() {
        return "";
    }
}
