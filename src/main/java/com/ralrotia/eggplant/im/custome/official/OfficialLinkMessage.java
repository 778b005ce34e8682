/*
 * Custom chat message carrying a link url, typed OFFICIAL_LINK on construction; the url starts
 * empty.
 */
package com.ralrotia.eggplant.im.custome.official;

import com.ralrotia.eggplant.im.custome.CustomeMessageBase;

/**
 * 官方链接消息
 */
public class OfficialLinkMessage extends CustomeMessageBase {
    public String url = "";

    public OfficialLinkMessage() {
        type = ContentType.OFFICIAL_LINK;
    }
}
