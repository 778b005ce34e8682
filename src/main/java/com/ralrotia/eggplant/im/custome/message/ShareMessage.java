/*
 * Represents an IM custom message for a shared link, carrying a title, description, URL and
 * creation and update times, and tags its content type as SHARE when constructed.
 */
package com.ralrotia.eggplant.im.custome.message;

import com.ralrotia.eggplant.im.custome.CustomeMessageBase;

public class ShareMessage extends CustomeMessageBase {
    public String title = "";
    public String description = "";
    public String link = "";
    public long createdAt = 0;
    public long updatedAt = 0;

    public ShareMessage() {
        type = ContentType.SHARE;
    }

}
