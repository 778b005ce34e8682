package com.ralrotia.eggplant.share;

/**
 * What a share sheet shares: a live room (its id, the owner's avatar and name, the avatars of two
 * guests) or a page (its url), with the title and text the channel shows.
 */
public class ShareInfo {
    /** The sheet's title; null shows the default. */
    public String dialogTitle;
    /** The channels offered, as bits: 1 friends, 2 WeChat, 4 QQ, 8 Moments, 0x10 Qzone. */
    public int channelFlags = 0x1F;
    /** The shared page; null builds the room page from roomId, coverUrl and content. */
    public String shareUrl;
    public long roomId;
    public String coverUrl;
    public String nickName;
    public String title;
    public String shareDescription;
    public String content;
    public String firstAvatarUrl;
    public String secondAvatarUrl;
}
