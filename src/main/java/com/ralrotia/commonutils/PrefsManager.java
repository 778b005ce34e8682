package com.ralrotia.commonutils;

/**
 * Another name of {@link UserPreferences}.
 */
public class PrefsManager extends UserPreferences {
}
