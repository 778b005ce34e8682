// Stand-in for the boot library's reader of the install channel that the channel-packing tool
// writes into a published APK; an APK built here carries none, so there is no channel.
package com.ralrotia.boot.channel;

public class ChannelInfo {

    public static String getChannel() {
        return null;
    }
}
