package com.ralrotia.commonutils;

/**
 * Another name of {@link ResourceUtil}; its static members are inherited from there.
 */
public class ResourceHelper extends ResourceUtil {
}
