// Stand-in for the app's backend, which can't be had here: live rooms, their seats and members,
// coins, gifts and gift ranks (fcgi/qzroom/*, fcgi/qzgift/*, fcgi/qzassets/*, fcgi/qzrecommend/*,
// fcgi/qzroomdata/*), and the gifts' effect packs. All state lives in memory for the life of the
// process. As the server does, a room service that changes a room posts the room's group notice
// to its IM group, through the IM stand-in's server part (the app runs in this JVM).
package backend;

import bellenor.FcgiQzAssets;
import bellenor.FcgiQzGift;
import bellenor.FcgiQzRoomData;
import bellenor.QzFeedsRecommend;
import bellenor.QzGiftService;
import bellenor.QzRoom;
import bellenor.QzRoomComm;
import bellenor.QzUserComm;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;
import com.tencent.imsdk.TIMManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Rooms {
    static final int OWNER = 1, LEFT = 2, RIGHT = 3, WAITING = 4, AUDIENCE = 0;
    /** Coins a male guest pays to go on the mic. */
    static final int LIVE_PRICE = 20;
    static final int FREE_MINUTES = 15;
    static final int DISLIKES_A_DAY = 3;
    static final String EFFECT_PACKS = "/cdn/effects/";

    static class Room {
        final long id;
        final long owner;
        final String groupId;
        String name;
        final long created = System.currentTimeMillis();
        long closed;
        boolean broadcast;
        final Map<Long, QzRoomComm.QZRoomUserInfo.Builder> members = new LinkedHashMap<>();
        final Set<Long> invited = new HashSet<>();
        final Set<Long> maleGuests = new HashSet<>();
        final Set<Long> femaleGuests = new HashSet<>();
        long earnings;

        Room(long id, long owner) {
            this.id = id;
            this.owner = owner;
            this.groupId = "@TGS#room" + id;
        }

        QzRoomComm.QZRoomInfo info() {
            return QzRoomComm.QZRoomInfo.newBuilder().setRoomID(id).setRoomName(name).setGroupID(groupId)
                    .setCreateTime(created).setExpireTime(closed).setOwner(owner).build();
        }

        QzRoomComm.QZRoomUserInfo.Builder seat(int role) {
            for (QzRoomComm.QZRoomUserInfo.Builder member : members.values()) {
                if (member.getRoomRole() == role) {
                    return member;
                }
            }
            return null;
        }
    }

    private final Users users;
    private final Map<Long, Room> rooms = new LinkedHashMap<>();
    private final Map<Long, Integer> balances = new HashMap<>();
    private final Map<Long, Integer> receivedTotal = new HashMap<>();
    /** Gifts per "receiver_room": sender -> coins. */
    private final Map<String, Map<Long, Long>> ranks = new HashMap<>();
    /** uid -> day (yyyyDDD) -> uses of the free seat (0) and of dislikes (1). */
    private final Map<String, Integer> dailyUses = new HashMap<>();
    private final Map<Long, QzGiftService.QZGift> gifts = new LinkedHashMap<>();
    private long nextRoomId = 100001;

    Rooms(Users users) {
        this.users = users;
        // small gifts (no effect: the gift panel's combo) and a big one with a PAG effect pack
        addGift(1, "玫瑰", 1, 1, 0);
        addGift(2, "爱心", 10, 1, 0);
        addGift(3, "钻戒", 520, 2, 2);
    }

    private void addGift(long id, String name, long price, int type, int resType) {
        gifts.put(id, QzGiftService.QZGift.newBuilder().setID(id).setName(name).setPrice(price).setGiftType(type)
                .setANDResType(resType).build());
    }

    /** A PAG gift's effect pack is served from the backend's own address (see effectPack). */
    synchronized void setBaseUrl(String baseUrl) {
        for (QzGiftService.QZGift gift : new ArrayList<>(gifts.values())) {
            if (gift.getANDResType() == 2) {
                gifts.put(gift.getID(), gift.toBuilder().setANDResUrl(baseUrl + EFFECT_PACKS + gift.getID() + ".zip").build());
            }
        }
    }

    /** The effect pack at path: a zip the backend makes, one folder with a placeholder .pag; null for none. */
    synchronized byte[] effectPack(String path) {
        QzGiftService.QZGift gift = null;
        for (QzGiftService.QZGift g : gifts.values()) {
            if (g.getANDResUrl().endsWith(path)) {
                gift = g;
            }
        }
        if (gift == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("gift" + gift.getID() + "/effect.pag"));
            zip.write("PAG".getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // ---- coins (a recharge would credit them; the pay stand-in never completes one)

    /** Credits coins to uid, as the pay service's notice of a paid recharge would. */
    public synchronized void deposit(long uid, int coins) {
        balances.merge(uid, coins, Integer::sum);
    }

    public synchronized int balance(long uid) {
        return balances.getOrDefault(uid, 0);
    }

    synchronized int received(long uid) {
        return receivedTotal.getOrDefault(uid, 0);
    }

    /** The signed-in uid of an assets request: its open id is the uid, its open key the session key. */
    private long assetsUser(FcgiQzAssets.QZQueryBalanceReq.AssetsUser user) throws Backend.Refused {
        long uid;
        try {
            uid = Long.parseLong(user.getOpenID());
        } catch (NumberFormatException e) {
            throw new Backend.Refused(2, "bad open id");
        }
        users.session(uid, user.getOpenKey());
        return uid;
    }

    synchronized FcgiQzAssets.QZQueryBalanceRsp queryBalance(FcgiQzAssets.QZQueryBalanceReq req) throws Backend.Refused {
        long uid = assetsUser(req.getUser());
        return FcgiQzAssets.QZQueryBalanceRsp.newBuilder().setBalance(balance(uid)).build();
    }

    /** The income of the gifts uid received, in cents: a coin is worth 10 cents. */
    synchronized FcgiQzAssets.QZQueryProfitRsp queryProfit(FcgiQzAssets.QZQueryProfitReq req) throws Backend.Refused {
        long uid = assetsUser(req.getUser());
        return FcgiQzAssets.QZQueryProfitRsp.newBuilder().setProfit(received(uid) * 10).build();
    }

    /** Withdrawal opens for an account that has received gifts. */
    synchronized FcgiQzAssets.OpenWithDrawRsp openWithdraw(FcgiQzAssets.OpenWithDrawReq req) {
        boolean ok = users.account(req.getUID()) != null && received(req.getUID()) > 0;
        return FcgiQzAssets.OpenWithDrawRsp.newBuilder().setRetCode(ok ? 0 : 1).build();
    }

    // ---- fcgi/qzgift

    synchronized FcgiQzGift.QZQueryOnSaleGiftListRsp giftList(FcgiQzGift.QZQueryOnSaleGiftListReq req) {
        return FcgiQzGift.QZQueryOnSaleGiftListRsp.newBuilder().addAllGifts(gifts.values()).build();
    }

    /** The price holds for the current hour. */
    synchronized FcgiQzGift.QueryOnLivePriceRsp livePrice(FcgiQzGift.QueryOnLivePriceReq req) throws Backend.Refused {
        room(req.getRoomID());
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        long start = hour.getTimeInMillis();
        return FcgiQzGift.QueryOnLivePriceRsp.newBuilder().setCurrentAmt(LIVE_PRICE)
                .setCurrentAmtStart(start).setCurrentAmtEnd(start + 3600 * 1000 - 1).build();
    }

    synchronized FcgiQzGift.QueryRoomGiftRankRsp giftRank(FcgiQzGift.QueryRoomGiftRankReq req) {
        List<Map.Entry<Long, Long>> senders = new ArrayList<>(ranks.getOrDefault(req.getKey(), new HashMap<>()).entrySet());
        senders.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        FcgiQzGift.QueryRoomGiftRankRsp.Builder rsp = FcgiQzGift.QueryRoomGiftRankRsp.newBuilder();
        for (Map.Entry<Long, Long> sender : senders) {
            rsp.addUserRankList(FcgiQzGift.QueryRoomGiftRankRsp.RankUser.newBuilder()
                    .setUser(users.card(sender.getKey())).setAmt(sender.getValue()));
        }
        return rsp.build();
    }

    // ---- fcgi/qzroom

    /** An owner who still has an open room gets it back. */
    synchronized QzRoom.QZCreateRoomRsp createRoom(QzRoom.QZCreateRoomReq req) throws Backend.Refused {
        long uid = known(req.getUser());
        Room room = null;
        for (Room r : rooms.values()) {
            if (r.owner == uid && r.closed == 0) {
                room = r;
            }
        }
        if (room == null) {
            room = new Room(nextRoomId++, uid);
            room.name = users.card(uid).getNickName() + "的房间";
            rooms.put(room.id, room);
        }
        join(room, req.getUser(), OWNER);
        return QzRoom.QZCreateRoomRsp.newBuilder().setRetCode(1).setRoomInfo(room.info()).build();
    }

    synchronized QzRoom.QZEnterRoomRsp enterRoom(QzRoom.QZEnterRoomReq req) throws Backend.Refused {
        long uid = known(req.getUser());
        Room room = rooms.get(req.getRoomID());
        if (room == null) {
            return QzRoom.QZEnterRoomRsp.newBuilder().setRetCode(2).build();
        }
        if (room.closed != 0) {
            return QzRoom.QZEnterRoomRsp.newBuilder().setRetCode(3).build();
        }
        QzRoomComm.QZRoomUserInfo.Builder member = room.members.get(uid);
        join(room, req.getUser(), uid == room.owner ? OWNER : member != null ? member.getRoomRole() : AUDIENCE);
        QzRoom.QZEnterRoomRsp.Builder rsp = QzRoom.QZEnterRoomRsp.newBuilder().setRetCode(1).setRoomInfo(room.info())
                .setUnlikeCount(DISLIKES_A_DAY - uses(uid, 1))
                .setFreeLiveCount(users.card(uid).getGender() == 0 ? 1 - uses(uid, 0) : 0);
        for (QzRoomComm.QZRoomUserInfo.Builder m : room.members.values()) {
            rsp.addUsers(m);
        }
        return rsp.build();
    }

    /** The room closes when its owner leaves. */
    synchronized QzRoom.QZExitRoomRsp exitRoom(QzRoom.QZExitRoomReq req) throws Backend.Refused {
        Room room = room(req.getRoomID());
        long uid = req.getUser().getUserInfo().getUID();
        QzRoomComm.QZRoomUserInfo.Builder member = room.members.remove(uid);
        if (member == null) {
            return QzRoom.QZExitRoomRsp.newBuilder().setRetCode(2).build();
        }
        if (uid == room.owner) {
            room.closed = System.currentTimeMillis();
        }
        notice(room, "exit", member, "", null);
        return QzRoom.QZExitRoomRsp.newBuilder().setRetCode(1).build();
    }

    /** 1 on the waiting list, 2 not signed up in the room, 3 no profile, 4 the seat is taken. */
    synchronized QzRoom.QZApplyLiveRsp applyLive(QzRoom.QZApplyLiveReq req) throws Backend.Refused {
        Room room = room(req.getRoomID());
        QzRoomComm.QZRoomUserInfo.Builder member = room.members.get(req.getUser().getUserInfo().getUID());
        if (member == null) {
            return QzRoom.QZApplyLiveRsp.newBuilder().setRetCode(2).setRetMsg("不在房间中").build();
        }
        QzUserComm.QZUserInfo card = users.card(member.getUserInfo().getUID());
        if (card.getNickName().isEmpty()) {
            return QzRoom.QZApplyLiveRsp.newBuilder().setRetCode(3).build();
        }
        if (room.seat(seatOf(card)) != null) {
            return QzRoom.QZApplyLiveRsp.newBuilder().setRetCode(4).build();
        }
        if (member.getRoomRole() == AUDIENCE) {
            member.setRoomRole(WAITING);
        }
        notice(room, "apply", member, "", Collections.singleton(room.owner));
        return QzRoom.QZApplyLiveRsp.newBuilder().setRetCode(1).build();
    }

    synchronized QzRoom.QZInviteLiveRsp inviteLive(QzRoom.QZInviteLiveReq req) throws Backend.Refused {
        Room room = owned(req.getRoomID(), req.getUser());
        int missing = 0;
        List<Long> invited = new ArrayList<>();
        for (QzRoomComm.QZRoomUserInfo user : req.getUsersList()) {
            if (room.members.containsKey(user.getUserInfo().getUID())) {
                room.invited.add(user.getUserInfo().getUID());
                invited.add(user.getUserInfo().getUID());
            } else {
                missing++;
            }
        }
        notice(room, "invite", member(room, room.owner), "", invited);
        return QzRoom.QZInviteLiveRsp.newBuilder().setRetCode(missing).build();
    }

    /** AgreeType 0 answers an invitation (checked), 1 accepts the owner's push up (seated at once). */
    synchronized QzRoom.QZAgreeInviteLiveRsp agreeInvitation(QzRoom.QZAgreeInviteLiveReq req) throws Backend.Refused {
        Room room = room(req.getRoomID());
        long uid = req.getUser().getUserInfo().getUID();
        users.session(uid, req.getSKey());
        QzRoomComm.QZRoomUserInfo.Builder member = room.members.get(uid);
        if (member == null) {
            throw new Backend.Refused(2, "not in room");
        }
        QzUserComm.QZUserInfo card = users.card(uid);
        int seat = seatOf(card);
        if (room.seat(seat) != null && room.seat(seat) != member) {
            return QzRoom.QZAgreeInviteLiveRsp.newBuilder().setRetCode(2).setMsg("已有嘉宾在麦上").build();
        }
        boolean pays = card.getGender() == 0;
        if (pays && req.getLivePrice() != LIVE_PRICE) {
            return QzRoom.QZAgreeInviteLiveRsp.newBuilder().setRetCode(5002).setMsg("价格已更新").build();
        }
        if (pays && balance(uid) < LIVE_PRICE) {
            return QzRoom.QZAgreeInviteLiveRsp.newBuilder().setRetCode(1004).setMsg("余额不足").build();
        }
        room.invited.remove(uid);
        if (req.getAgreeType() == 1) {
            seat(room, member, card);
        } else if (member.getRoomRole() == AUDIENCE) {
            member.setRoomRole(WAITING);
        }
        notice(room, req.getAgreeType() == 1 ? "agree live" : "agree invite", member, "", null);
        return QzRoom.QZAgreeInviteLiveRsp.newBuilder().setRetCode(1).build();
    }

    synchronized QzRoom.QZRefusedInviteLiveRsp refuseInvitation(QzRoom.QZRefusedInviteLiveReq req) throws Backend.Refused {
        Room room = room(req.getRoomID());
        long uid = req.getUser().getUserInfo().getUID();
        boolean invited = room.invited.remove(uid);
        QzRoomComm.QZRoomUserInfo.Builder member = room.members.get(uid);
        if (member != null && member.getRoomRole() == WAITING) {
            member.setRoomRole(AUDIENCE);
            invited = true;
        }
        boolean refused = invited || req.getRefuseType() == 1;
        if (refused) {
            notice(room, req.getRefuseType() == 1 ? "refuse live" : "refuse invite", member(room, uid), "",
                    Collections.singleton(room.owner));
        }
        return QzRoom.QZRefusedInviteLiveRsp.newBuilder().setRetCode(refused ? 1 : 2).build();
    }

    /**
     * PushType 0: the owner seats ToUser (left for a man, who pays the live price, right for a
     * woman); 1: the owner takes ToUser down; 2: a guest leaves a free seat; 3: the woman on the
     * right dislikes the man on the left (3 a day).
     */
    synchronized QzRoom.QZPushLiveRsp pushLive(QzRoom.QZPushLiveReq req) throws Backend.Refused {
        Room room = room(req.getRoomID());
        long uid = req.getUser().getUserInfo().getUID();
        long target = req.getToUser().getUserInfo().getUID();
        QzRoomComm.QZRoomUserInfo.Builder member = room.members.get(target);
        if (member == null) {
            return QzRoom.QZPushLiveRsp.newBuilder().setRetCode(2).build();
        }
        switch (req.getPushType()) {
            case 0: {
                if (uid != room.owner) {
                    return QzRoom.QZPushLiveRsp.newBuilder().setRetCode(3).build();
                }
                QzUserComm.QZUserInfo card = users.card(target);
                if (room.seat(seatOf(card)) != null && room.seat(seatOf(card)) != member) {
                    return QzRoom.QZPushLiveRsp.newBuilder().setRetCode(2).build();
                }
                if (card.getGender() == 0) {
                    if (balance(target) < LIVE_PRICE) {
                        return QzRoom.QZPushLiveRsp.newBuilder().setRetCode(1004).build();
                    }
                    balances.merge(target, -LIVE_PRICE, Integer::sum);
                    room.earnings += LIVE_PRICE;
                }
                seat(room, member, card);
                break;
            }
            case 1:
                if (uid != room.owner) {
                    return QzRoom.QZPushLiveRsp.newBuilder().setRetCode(3).build();
                }
                member.setRoomRole(AUDIENCE);
                break;
            case 3:
                if (uid != target && (room.seat(RIGHT) == null || room.seat(RIGHT).getUserInfo().getUID() != uid
                        || member.getRoomRole() != LEFT || uses(uid, 1) >= DISLIKES_A_DAY)) {
                    return QzRoom.QZPushLiveRsp.newBuilder().setRetCode(3).build();
                }
                if (uid != target) {
                    use(uid, 1);
                }
                member.setRoomRole(AUDIENCE);
                break;
            default:
                if (uid != target && uid != room.owner) {
                    return QzRoom.QZPushLiveRsp.newBuilder().setRetCode(3).build();
                }
                member.setRoomRole(AUDIENCE);
                break;
        }
        List<Long> told = new ArrayList<>(room.members.keySet());
        if (uid == target) {
            // a guest who steps down herself has her own answer ("push down" about her tells her she was put down)
            told.remove(target);
        }
        notice(room, req.getPushType() == 0 ? "push up" : "push down", member, "", told);
        return QzRoom.QZPushLiveRsp.newBuilder().setRetCode(1).build();
    }

    synchronized QzRoom.QZKickOutRsp kickOut(QzRoom.QZKickOutReq req) throws Backend.Refused {
        Room room = owned(req.getRoomID(), req.getUser());
        long target = req.getToUser().getUserInfo().getUID();
        List<Long> told = new ArrayList<>(room.members.keySet());
        QzRoomComm.QZRoomUserInfo.Builder member = target == room.owner ? null : room.members.remove(target);
        if (member == null) {
            throw new Backend.Refused(2, "cannot kick out");
        }
        notice(room, "kick out", member, "", told);
        System.out.println("[backend] room " + room.id + ": " + target + " kicked out: " + req.getReason());
        return QzRoom.QZKickOutRsp.newBuilder().setRetCode(1).build();
    }

    synchronized QzRoom.QZRoomAckRsp roomAck(QzRoom.QZRoomAckReq req) throws Backend.Refused {
        Room room = room(req.getRoomID());
        boolean member = room.members.containsKey(req.getUser().getUserInfo().getUID());
        return QzRoom.QZRoomAckRsp.newBuilder().setRetCode(member ? 1 : 2).build();
    }

    /** The sender pays GiftCount times the gift's price; the receiver's gift list and rank grow. */
    synchronized QzRoom.QZSendGiftRsp sendGift(QzRoom.QZSendGiftReq req) throws Backend.Refused {
        Room room = room(req.getRoomID());
        long sender = req.getUser().getUserInfo().getUID();
        users.session(sender, req.getSKey());
        long receiver = req.getToUser().getUserInfo().getUID();
        QzRoomComm.QZRoomUserInfo.Builder to = room.members.get(receiver);
        QzGiftService.QZGift gift = gifts.get(req.getGiftID());
        if (to == null || gift == null || req.getGiftCount() <= 0 || sender == receiver) {
            return QzRoom.QZSendGiftRsp.newBuilder().setRetCode(2).setMsg("送礼失败").build();
        }
        if (gift.getPrice() != req.getGiftPrice()) {
            return QzRoom.QZSendGiftRsp.newBuilder().setRetCode(5002).setMsg("礼物价格已更新").build();
        }
        int cost = (int) gift.getPrice() * req.getGiftCount();
        if (balance(sender) < cost) {
            return QzRoom.QZSendGiftRsp.newBuilder().setRetCode(1004).setMsg("余额不足").build();
        }
        balances.merge(sender, -cost, Integer::sum);
        receivedTotal.merge(receiver, cost, Integer::sum);
        ranks.computeIfAbsent(receiver + "_" + room.id, k -> new HashMap<>()).merge(sender, (long) cost, Long::sum);
        for (int i = 0; i < req.getGiftCount(); i++) {
            to.addGiftList(gift.getID());
        }
        room.earnings += cost;
        notice(room, "send gift", member(room, sender), ",\"ToRoomUserInfo\":" + json(to) + ",\"QZGift\":" + json(gift)
                + ",\"GiftCount\":" + req.getGiftCount(), null);
        return QzRoom.QZSendGiftRsp.newBuilder().setRetCode(1).build();
    }

    synchronized QzRoom.QZBroadcastRsp broadcast(QzRoom.QZBroadcastReq req) throws Backend.Refused {
        Room room = owned(req.getRoomID(), req.getUser());
        room.broadcast = req.getSwitch();
        return QzRoom.QZBroadcastRsp.newBuilder().setRetCode(1).build();
    }

    /** A man with today's free seat unused takes the left seat for FREE_MINUTES, while no guest is seated. */
    synchronized QzRoom.QZFreeLiveRsp freeLive(QzRoom.QZFreeLiveReq req) throws Backend.Refused {
        Room room = room(req.getRoomID());
        long uid = req.getUser().getUserInfo().getUID();
        QzRoomComm.QZRoomUserInfo.Builder member = room.members.get(uid);
        if (member == null) {
            return QzRoom.QZFreeLiveRsp.newBuilder().setRetCode(2).build();
        }
        if (req.getFreeLiveType() == 1) {
            member.setRoomRole(AUDIENCE);
            notice(room, "free down", member, "", null);
            return QzRoom.QZFreeLiveRsp.newBuilder().setRetCode(1).build();
        }
        QzUserComm.QZUserInfo card = users.card(uid);
        if (card.getGender() != 0 || uses(uid, 0) > 0 || room.seat(LEFT) != null || room.seat(RIGHT) != null) {
            return QzRoom.QZFreeLiveRsp.newBuilder().setRetCode(3).build();
        }
        use(uid, 0);
        seat(room, member, card);
        notice(room, "free up", member, "", null);
        return QzRoom.QZFreeLiveRsp.newBuilder().setRetCode(1).setFreeTime(FREE_MINUTES).build();
    }

    // ---- fcgi/qzrecommend, fcgi/qzroomdata

    /** QZ_HOME_FEEDS lists the open rooms, QZ_HOME_BROADCAST those that broadcast an invitation. */
    synchronized QzFeedsRecommend.QZFeedsRsp feeds(QzFeedsRecommend.QZFeedsReq req) {
        QzFeedsRecommend.QZFeedsRsp.Builder rsp = QzFeedsRecommend.QZFeedsRsp.newBuilder();
        for (Room room : rooms.values()) {
            if (room.closed != 0 || (req.getFeedID().equals("QZ_HOME_BROADCAST") && !room.broadcast)) {
                continue;
            }
            QzRoomComm.QZRoomDetail.Builder detail = QzRoomComm.QZRoomDetail.newBuilder().setRoomInfo(room.info());
            QzRoomComm.QZRoomUserInfo.Builder owner = room.members.get(room.owner);
            detail.setOwner(owner != null ? owner.build() : QzRoomComm.QZRoomUserInfo.newBuilder()
                    .setUserInfo(users.card(room.owner)).setRoomRole(OWNER).build());
            QzRoomComm.QZRoomUserInfo.Builder male = room.seat(LEFT);
            QzRoomComm.QZRoomUserInfo.Builder female = room.seat(RIGHT);
            if (male != null) {
                detail.setMaleGuest(male);
            }
            if (female != null) {
                detail.setFemaleGuest(female);
            }
            rsp.addItemList(QzFeedsRecommend.QZRecommendRoomItem.newBuilder().setRoomDetail(detail)
                    .setExInfo(female != null ? "coveruser=1" : male != null ? "coveruser=0" : "")
                    .setRecommendWording(room.name));
        }
        return rsp.build();
    }

    /** {status, roomId} of uid: 1 hosting an open room, 2 on a seat of one, else {0, 0}. */
    synchronized long[] liveOf(long uid) {
        for (Room room : rooms.values()) {
            if (room.closed != 0) {
                continue;
            }
            QzRoomComm.QZRoomUserInfo.Builder member = room.members.get(uid);
            if (room.owner == uid) {
                return new long[]{1, room.id};
            }
            if (member != null && member.getExitTime() == 0
                    && (member.getRoomRole() == LEFT || member.getRoomRole() == RIGHT)) {
                return new long[]{2, room.id};
            }
        }
        return new long[]{0, 0};
    }

    synchronized FcgiQzRoomData.RoomStatisticRsp statistic(FcgiQzRoomData.RoomStatisticReq req) throws Backend.Refused {
        Room room = room(req.getRoomID());
        long end = room.closed != 0 ? room.closed : System.currentTimeMillis();
        return FcgiQzRoomData.RoomStatisticRsp.newBuilder().setMaleGuestTotal(room.maleGuests.size())
                .setFemaleGuestTotal(room.femaleGuests.size()).setTimeDuration((end - room.created) / 60000)
                .setStartTime(room.created).setEndTime(room.closed).setEarnings(room.earnings).build();
    }

    // ----

    private Room room(long id) throws Backend.Refused {
        Room room = rooms.get(id);
        if (room == null) {
            throw new Backend.Refused(2, "no such room");
        }
        return room;
    }

    private Room owned(long id, QzRoomComm.QZRoomUserInfo user) throws Backend.Refused {
        Room room = room(id);
        if (room.owner != user.getUserInfo().getUID()) {
            throw new Backend.Refused(3, "not the owner");
        }
        return room;
    }

    private long known(QzRoomComm.QZRoomUserInfo user) throws Backend.Refused {
        long uid = user.getUserInfo().getUID();
        if (users.account(uid) == null) {
            throw new Backend.Refused(2, "no such user");
        }
        return uid;
    }

    /** Puts the member in the room with the stored card of the user. */
    private void join(Room room, QzRoomComm.QZRoomUserInfo user, int role) {
        long uid = user.getUserInfo().getUID();
        QzRoomComm.QZRoomUserInfo.Builder member = room.members.get(uid);
        if (member == null) {
            member = QzRoomComm.QZRoomUserInfo.newBuilder().setEnterTime(System.currentTimeMillis());
            room.members.put(uid, member);
        }
        member.setUserInfo(users.card(uid)).setRoomRole(role).setExitTime(0);
        notice(room, "enter", member, "", null);
    }

    /** The member uid as the room holds it, or a member with the user's card when not in the room. */
    private QzRoomComm.QZRoomUserInfoOrBuilder member(Room room, long uid) {
        QzRoomComm.QZRoomUserInfo.Builder member = room.members.get(uid);
        return member != null ? member : QzRoomComm.QZRoomUserInfo.newBuilder().setUserInfo(users.card(uid));
    }

    /**
     * Posts what the server tells the room's IM group after a room service: the group system
     * notice that the app's RoomMessageHandler reads, {"Event":event,"Data":{"RoomUserInfo":member
     * extra}}, to the members named (null: every member of the room).
     */
    private void notice(Room room, String event, QzRoomComm.QZRoomUserInfoOrBuilder member, String extra, Collection<Long> to) {
        List<String> members = new ArrayList<>();
        for (long uid : to != null ? to : room.members.keySet()) {
            members.add(String.valueOf(uid));
        }
        String body = "{\"Event\":\"" + event + "\",\"Data\":{\"RoomUserInfo\":" + json(member) + extra + "}}";
        TIMManager.getInstance().sendGroupSystemNotification(room.groupId, body.getBytes(StandardCharsets.UTF_8), members);
    }

    private static String json(MessageOrBuilder message) {
        try {
            return JsonFormat.printer().print(message);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int seatOf(QzUserComm.QZUserInfo card) {
        return card.getGender() == 0 ? LEFT : RIGHT;
    }

    private void seat(Room room, QzRoomComm.QZRoomUserInfo.Builder member, QzUserComm.QZUserInfo card) {
        member.setRoomRole(seatOf(card));
        (card.getGender() == 0 ? room.maleGuests : room.femaleGuests).add(card.getUID());
    }

    private int uses(long uid, int kind) {
        return dailyUses.getOrDefault(dayKey(uid, kind), 0);
    }

    private void use(long uid, int kind) {
        dailyUses.merge(dayKey(uid, kind), 1, Integer::sum);
    }

    private static String dayKey(long uid, int kind) {
        Calendar now = Calendar.getInstance();
        return uid + "/" + now.get(Calendar.YEAR) + now.get(Calendar.DAY_OF_YEAR) + "/" + kind;
    }
}
