/*
 * Holds one login's tickets, built by one of three factories: fromQQ from a WtLogin QQ result,
 * fromWx from a WeChat LoginInfo, or fromTickets from tickets the app supplies. Each factory fills
 * only the fields its source provides and leaves the rest null or 0. getters read the fields as
 * stored. onSaveInstanceState and onRestoreInstanceState copy every field to and from a Bundle
 * under "ticket." keys, so a restored instance equals the saved one field for field.
 */
package com.tencent.falco.login;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.falco.base.IFalcoLoginService;
import com.tencent.falco.base.ITicketService;
import com.tencent.falco.base.context.FalcoContext;
import com.tencent.falco.login.impl.wtlogin.HexUtils;
import com.tencent.falco.login.impl.wtlogin.TicketInfo;

/**
 * The tickets of the current login, as the login service hands them on: from a WtLogin QQ login,
 * a WeChat login or tickets given by the app.
 */
public class TicketService implements ITicketService {
    private String openID;
    private String token;
    private long originalQQ;
    private String a2;
    /**
     * The raw A2 bytes, kept beside their hex form in a2.
     */
    private byte[] originalA2;
    private String skey;
    private String pskey;
    private String head;
    private String nickName;
    private long uid;
    private long tinyID;
    private String tokenExpires;
    private Bundle extra;
    /**
     * TICKET_QQ or TICKET_WX from ITicketService, or 0 when restored from a Bundle that has no
     * type.
     */
    private int ticketType;
    /**
     * Set only through setIMSDKSig; no factory fills it.
     */
    private String imSig;

    /**
     * Package-private, so outside code receives instances only from the login service.
     */
    TicketService() {
    }

    /**
     * The byte tickets are hex-encoded through HexUtils. head, nickName, uid, tinyID, tokenExpires
     * and extra stay unset.
     */
    static TicketService fromQQ(TicketInfo info) {
        TicketService t = new TicketService();
        t.ticketType = TICKET_QQ;
        t.openID = info.openid;
        t.token = info.access_token;
        t.originalQQ = info.originalQQ;
        t.a2 = HexUtils.bytesToHexString(info.a2);
        t.originalA2 = info.originalA2;
        t.skey = HexUtils.bytesToHexString(info.skey);
        t.pskey = HexUtils.bytesToHexString(info.pSkey);
        return t;
    }

    /**
     * expireIn becomes a decimal string; for example, 7200 is stored as "7200". a2 stays null, so
     * hasTicket depends on the access token alone.
     */
    static TicketService fromWx(com.tencent.falco.base.login.LoginInfo info) {
        TicketService t = new TicketService();
        t.ticketType = TICKET_WX;
        t.openID = info.openID;
        t.token = info.accessToken;
        t.tokenExpires = String.valueOf(info.expireIn);
        t.head = info.headUrl;
        t.nickName = info.name;
        return t;
    }

    /**
     * Any type other than WX is recorded as QQ. A2 is stored as given, with no hex step. skey,
     * pskey and originalA2 stay unset.
     */
    static TicketService fromTickets(IFalcoLoginService.LoginType type, IFalcoLoginService.LoginTickets tickets) {
        TicketService t = new TicketService();
        t.ticketType = type == IFalcoLoginService.LoginType.WX ? TICKET_WX : TICKET_QQ;
        t.openID = tickets.auth_openid;
        t.token = tickets.auth_token;
        t.tokenExpires = tickets.auth_expires;
        t.a2 = tickets.A2;
        t.uid = tickets.uid;
        t.tinyID = tickets.tinyID;
        t.extra = tickets.extra;
        return t;
    }

    /**
     * Lifecycle callbacks do nothing. All state comes from the factories or from restore.
     */
    @Override
    public void onLoad(FalcoContext context) {
    }

    @Override
    public void onUnload() {
    }

    @Override
    public String getOpenID() {
        return openID;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public long getOriginalQQ() {
        return originalQQ;
    }

    @Override
    public String getA2() {
        return a2;
    }

    @Override
    public byte[] getOriginalA2() {
        // Returns the stored array itself, so changes made by the caller show up in this object.
        return originalA2;
    }

    @Override
    public String getSkey() {
        return skey;
    }

    @Override
    public String getPSKey() {
        return pskey;
    }

    @Override
    public String getHead() {
        return head;
    }

    @Override
    public String getNickName() {
        return nickName;
    }

    @Override
    public long getUID() {
        return uid;
    }

    @Override
    public long getTinyID() {
        return tinyID;
    }

    @Override
    public String getTokenExpires() {
        return tokenExpires;
    }

    @Override
    public Bundle getExtra() {
        return extra;
    }

    @Override
    public int getTicketType() {
        return ticketType;
    }

    @Override
    public void setIMSDKSig(String sig) {
        imSig = sig;
    }

    @Override
    public String getIMSDKSig() {
        return imSig;
    }

    @Override
    public boolean hasTicket() {
        // TextUtils.isEmpty treats null and "" alike. Example: token "" and a2 "0a1b" gives true;
        // token and a2 both null gives false.
        return !TextUtils.isEmpty(token) || !TextUtils.isEmpty(a2);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Each key here must match its counterpart in onRestoreInstanceState.
        savedInstanceState.putString("ticket.openid", openID);
        savedInstanceState.putString("ticket.token", token);
        savedInstanceState.putLong("ticket.originalQQ", originalQQ);
        savedInstanceState.putString("ticket.a2", a2);
        savedInstanceState.putByteArray("ticket.originalA2", originalA2);
        savedInstanceState.putString("ticket.skey", skey);
        savedInstanceState.putString("ticket.pskey", pskey);
        savedInstanceState.putString("ticket.head", head);
        savedInstanceState.putString("ticket.nickName", nickName);
        savedInstanceState.putLong("ticket.uid", uid);
        savedInstanceState.putLong("ticket.tinyID", tinyID);
        savedInstanceState.putString("ticket.expires", tokenExpires);
        savedInstanceState.putBundle("ticket.extra", extra);
        savedInstanceState.putInt("ticket.type", ticketType);
        savedInstanceState.putString("ticket.imSig", imSig);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Missing keys read as null for strings, arrays and Bundles and as 0 for long and int, so
        // an empty Bundle restores an instance with no tickets.
        openID = savedInstanceState.getString("ticket.openid");
        token = savedInstanceState.getString("ticket.token");
        originalQQ = savedInstanceState.getLong("ticket.originalQQ");
        a2 = savedInstanceState.getString("ticket.a2");
        originalA2 = savedInstanceState.getByteArray("ticket.originalA2");
        skey = savedInstanceState.getString("ticket.skey");
        pskey = savedInstanceState.getString("ticket.pskey");
        head = savedInstanceState.getString("ticket.head");
        nickName = savedInstanceState.getString("ticket.nickName");
        uid = savedInstanceState.getLong("ticket.uid");
        tinyID = savedInstanceState.getLong("ticket.tinyID");
        tokenExpires = savedInstanceState.getString("ticket.expires");
        extra = savedInstanceState.getBundle("ticket.extra");
        ticketType = savedInstanceState.getInt("ticket.type");
        imSig = savedInstanceState.getString("ticket.imSig");
    }
}
