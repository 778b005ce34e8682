package com.ralrotia.eggplant.common;

public class BitFlags {

    // tests bit 10 (0x400) of the flags
    public static boolean isFlagSet(long entityFlag) {
        long msgStatus = 1 << 10;
        return (msgStatus & entityFlag) > 0;
    }
}
