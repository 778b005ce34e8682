// Stand-in for the app's backend, which can't be had here: accounts, sign-in by SMS code, profiles
// and follows (fcgi/onboard/*, fcgi/userprofile/*, fcgi/sns/*, the master/apprentice record).
// All state lives in memory for the life of the process.
package backend;

import bellenor.FcgiGw;
import bellenor.FcgiHongniangMaster;
import bellenor.FcgiOnboard;
import bellenor.FcgiSns;
import bellenor.FcgiUserprofile;
import bellenor.MvpLoginservice;
import bellenor.QzUserComm;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps accounts, pending sign-in codes and follow sets in maps owned by one instance, with access
 * guarded by that instance's lock. A phone code, a WeChat code or a QQ open id finds or creates an
 * account, numbered upward from 10001, and gives it a random hex session key and IM signature.
 * Profile and verification calls pass the uid and that key to session, which refuses with code 100
 * if the key does not match or sign-out has cleared it. Follows are one-way sets keyed by the
 * follower, and relation counts a follow in both directions as friends. Closing an account also
 * drops its uid from every follow set.
 */
public class Users {

    /** One account. The profile card, detail and conditions are what the user last saved. */
    static class Account {
        final long uid;
        final long registered = System.currentTimeMillis();
        String phone = "";
        String openId = "";
        String skey = "";
        String imSig = "";
        long master;
        String fullName = "";
        String idNumber = "";
        QzUserComm.QZUserInfo.Builder info = QzUserComm.QZUserInfo.newBuilder();
        QzUserComm.PersonDetailInfo.Builder detail = QzUserComm.PersonDetailInfo.newBuilder();
        QzUserComm.SeekConditions.Builder conditions = QzUserComm.SeekConditions.newBuilder();

        Account(long uid) {
            this.uid = uid;
            info.setUID(uid);
            detail.setUID(uid);
            conditions.setUID(uid);
        }
    }

    private static final long SESSION_MS = 30L * 24 * 3600 * 1000;
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<Long, Set<Long>> following = new HashMap<>();
    private long nextUid = 10001;

    // ---- what tests and the start command may look at

    /** The last SMS code sent to a phone number ("86-" + number), or null. */
    public synchronized String lastCode(String phoneNo) {
        return codes.get(phoneNo);
    }

    synchronized Account account(long uid) {
        return accounts.get(uid);
    }

    /** The account of uid when skey is its current session key; refused otherwise. */
    synchronized Account session(long uid, String skey) throws Backend.Refused {
        Account account = accounts.get(uid);
        if (account == null || account.skey.isEmpty() || !account.skey.equals(skey)) {
            throw new Backend.Refused(100, "session expired");
        }
        return account;
    }

    /** The stored profile card of uid, or an empty card for an unknown uid. */
    synchronized QzUserComm.QZUserInfo card(long uid) {
        Account account = accounts.get(uid);
        return account != null ? account.info.build() : QzUserComm.QZUserInfo.getDefaultInstance();
    }

    // ---- fcgi/onboard

    synchronized FcgiOnboard.FcgiLoginGetVcodeRsp getVcode(FcgiOnboard.FcgiLoginGetVcodeReq req) {
        String phone = req.getPhoneNo();
        if (!phone.matches("86-1\\d{10}")) {
            return FcgiOnboard.FcgiLoginGetVcodeRsp.newBuilder().setRCode(2).setMsg("手机号码格式不正确").build();
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[backend] SMS code for " + phone + ": " + code);
        return FcgiOnboard.FcgiLoginGetVcodeRsp.newBuilder().setRCode(1).build();
    }

    synchronized FcgiOnboard.FcgiLoginCheckVcodeRsp login(FcgiOnboard.FcgiLoginCheckVcodeReq req) {
        String code = codes.get(req.getPhoneNo());
        if (code == null || !code.equals(req.getVCode())) {
            return FcgiOnboard.FcgiLoginCheckVcodeRsp.newBuilder().setRCode(2).setMsg("验证码错误").build();
        }
        codes.remove(req.getPhoneNo());
        Account account = null;
        if (req.getUnionLogin()) {
            // Binds the phone to the account that signed in another way before.
            account = accounts.get(req.getUnionUID());
            if (account != null && !account.skey.equals(req.getUnionSKey())) {
                return FcgiOnboard.FcgiLoginCheckVcodeRsp.newBuilder().setRCode(3).setMsg("登录态已失效").build();
            }
        }
        if (account == null) {
            account = find(a -> a.phone.equals(req.getPhoneNo()));
        }
        if (account == null) {
            account = create();
        }
        account.phone = req.getPhoneNo();
        startSession(account);
        return FcgiOnboard.FcgiLoginCheckVcodeRsp.newBuilder().setRCode(1)
                .setUID(account.uid).setSKey(account.skey).setIMSIG(account.imSig)
                .setFirstLogin(isFirstLogin(account)).setExpireTime(System.currentTimeMillis() + SESSION_MS).build();
    }

    /** WeChat (0) signs in with the code its SDK handed out, QQ (1) with its open id and token. */
    synchronized FcgiOnboard.FcgiLoginOAuthRsp oauthLogin(FcgiOnboard.FcgiLoginOAuthReq req) throws Backend.Refused {
        String openId;
        if (req.getOAuthPlatType() == 0 && !req.getWXJSCode().isEmpty()) {
            openId = "wx-" + req.getWXJSCode();
        } else if (req.getOAuthPlatType() == 1 && !req.getQQOpenID().isEmpty() && !req.getQQToken().isEmpty()) {
            openId = "qq-" + req.getQQOpenID();
        } else {
            throw new Backend.Refused(1, "oauth refused");
        }
        Account account = find(a -> a.openId.equals(openId));
        if (account == null) {
            account = create();
            account.openId = openId;
        }
        startSession(account);
        return FcgiOnboard.FcgiLoginOAuthRsp.newBuilder()
                .setUID(account.uid).setSKey(account.skey).setIMSIG(account.imSig)
                .setFirstLogin(isFirstLogin(account)).setExpireTime(System.currentTimeMillis() + SESSION_MS)
                .setWXOpenID(req.getOAuthPlatType() == 0 ? openId : "")
                .setOAuthNickName(account.info.getNickName()).setOAuthIcon(account.info.getIconUrl()).build();
    }

    /** One-tap sign-in needs the operator's verify service, which is not on this machine. */
    FcgiGw.LoginTokenVerifyRsp verifyLoginToken(FcgiGw.LoginTokenVerifyReq req) throws Backend.Refused {
        throw new Backend.Refused(1001, "login token not verifiable");
    }

    /** Closes the account (the app's account removal): it, its session and its follows are gone. */
    synchronized MvpLoginservice.LogoutRsp logout(MvpLoginservice.LogoutReq req) {
        Account account = accounts.get(req.getUID());
        boolean ok = account != null && !account.skey.isEmpty() && account.skey.equals(req.getSKey());
        if (ok) {
            accounts.remove(account.uid);
            following.remove(account.uid);
            for (Set<Long> followed : following.values()) {
                followed.remove(account.uid);
            }
        }
        return MvpLoginservice.LogoutRsp.newBuilder().setRCode(ok ? 1 : 2).build();
    }

    /** Ends the session (the app's sign-out); the account stays. */
    synchronized MvpLoginservice.SignOutRsp signOut(MvpLoginservice.SignOutReq req) {
        Account account = accounts.get(req.getUID());
        boolean ok = account != null && !account.skey.isEmpty() && account.skey.equals(req.getSKey());
        if (ok) {
            account.skey = "";
        }
        return MvpLoginservice.SignOutRsp.newBuilder().setRCode(ok ? 1 : 2).build();
    }

    // ---- fcgi/userprofile

    synchronized FcgiUserprofile.FcgiCheckNickNameRsp checkNickName(FcgiUserprofile.FcgiCheckNickNameReq req) {
        String name = req.getNickName().trim();
        boolean valid = !name.isEmpty() && name.length() <= 16;
        boolean taken = find(a -> a.info.getNickName().equals(name)) != null;
        return FcgiUserprofile.FcgiCheckNickNameRsp.newBuilder().setCheckStatus(valid).setRetCode(taken ? 2 : 1).build();
    }

    FcgiUserprofile.FcgiQZGetUserHomePageRsp homePage(FcgiUserprofile.FcgiQZGetUserHomePageReq req, Rooms rooms)
            throws Backend.Refused {
        Account self = session(req.getUID(), req.getSKey());
        Account target;
        synchronized (this) {
            target = req.getGetType() ? accounts.get(req.getGetUID()) : self;
            if (target == null) {
                throw new Backend.Refused(2, "no such user");
            }
            return FcgiUserprofile.FcgiQZGetUserHomePageRsp.newBuilder()
                    .setUserInfo(target.info).setDetailInfo(target.detail).setConditions(target.conditions)
                    .setUserRelation(relation(self.uid, target.uid).getNumber())
                    .setWealth(rooms.balance(target.uid)).setLucky(rooms.received(target.uid))
                    .setRegisterTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date(target.registered))).build();
        }
    }

    synchronized FcgiUserprofile.FcgiQZGetUserInfoRsp getUserInfo(FcgiUserprofile.FcgiQZGetUserInfoReq req) throws Backend.Refused {
        session(req.getUID(), req.getSKey());
        FcgiUserprofile.FcgiQZGetUserInfoRsp.Builder rsp = FcgiUserprofile.FcgiQZGetUserInfoRsp.newBuilder().setRCode(1);
        for (long uid : req.getUIDListList()) {
            Account account = accounts.get(uid);
            if (account != null) {
                rsp.addInfo(account.info);
            }
        }
        return rsp.build();
    }

    synchronized FcgiUserprofile.FcgiQZGetPersonDetailInfoRsp getPersonDetails(FcgiUserprofile.FcgiQZGetPersonDetailInfoReq req) throws Backend.Refused {
        session(req.getUID(), req.getSKey());
        FcgiUserprofile.FcgiQZGetPersonDetailInfoRsp.Builder rsp = FcgiUserprofile.FcgiQZGetPersonDetailInfoRsp.newBuilder().setRCode(1);
        for (long uid : req.getUIDListList()) {
            Account account = accounts.get(uid);
            if (account != null) {
                rsp.addInfo(account.detail);
            }
        }
        return rsp.build();
    }

    synchronized FcgiUserprofile.FcgiQZGetSeekConditionsRsp getSeekConditions(FcgiUserprofile.FcgiQZGetSeekConditionsReq req) throws Backend.Refused {
        session(req.getUID(), req.getSKey());
        FcgiUserprofile.FcgiQZGetSeekConditionsRsp.Builder rsp = FcgiUserprofile.FcgiQZGetSeekConditionsRsp.newBuilder().setRCode(1);
        for (long uid : req.getUIDListList()) {
            Account account = accounts.get(uid);
            if (account != null) {
                rsp.addInfo(account.conditions);
            }
        }
        return rsp.build();
    }

    /** Saves the card; verification, matchmaker state and property stay the server's. */
    synchronized FcgiUserprofile.FcgiQZUpdateUserInfoRsp updateUserInfo(FcgiUserprofile.FcgiQZUpdateUserInfoReq req) throws Backend.Refused {
        Account account = session(req.getUID(), req.getSKey());
        QzUserComm.QZUserInfo info = req.getInfo();
        account.info.setGender(info.getGender()).setBirthDate(info.getBirthDate()).setIconUrl(info.getIconUrl())
                .setNickName(info.getNickName()).setCity(info.getCity()).setProvince(info.getProvince())
                .setHeight(info.getHeight());
        return FcgiUserprofile.FcgiQZUpdateUserInfoRsp.newBuilder().setRCode(1).build();
    }

    synchronized FcgiUserprofile.FcgiQZUpdatePersonDetailInfoRsp updatePersonDetail(FcgiUserprofile.FcgiQZUpdatePersonDetailInfoReq req) throws Backend.Refused {
        Account account = session(req.getUID(), req.getSKey());
        account.detail = req.getInfo().toBuilder().setUID(account.uid);
        account.info.setHeight(req.getInfo().getHeight());
        return FcgiUserprofile.FcgiQZUpdatePersonDetailInfoRsp.newBuilder().setRCode(1).build();
    }

    synchronized FcgiUserprofile.FcgiQZUpdateSeekConditionsRsp updateSeekConditions(FcgiUserprofile.FcgiQZUpdateSeekConditionsReq req) throws Backend.Refused {
        Account account = session(req.getUID(), req.getSKey());
        account.conditions = req.getInfo().toBuilder().setUID(account.uid);
        return FcgiUserprofile.FcgiQZUpdateSeekConditionsRsp.newBuilder().setRCode(1).build();
    }

    synchronized FcgiUserprofile.FcgiQZSetMakeMatcherRsp setMakeMatcher(FcgiUserprofile.FcgiQZSetMakeMatcherReq req) throws Backend.Refused {
        Account account = session(req.getUID(), req.getSKey());
        account.info.setMakeMatcher(req.getMakeMatcher());
        return FcgiUserprofile.FcgiQZSetMakeMatcherRsp.newBuilder().setRCode(1).build();
    }

    /** A name and an 18-character id number mark the account verified. */
    synchronized com.google.protobuf.Message setVerifiedPerson(FcgiUserprofile.FcgiQZSetVerifiedPersonReq req) throws Backend.Refused {
        Account account = session(req.getUID(), req.getSKey());
        if (!req.getFullName().trim().isEmpty() && req.getIdentificationNum().matches("\\d{17}[\\dXx]")) {
            account.fullName = req.getFullName().trim();
            account.idNumber = req.getIdentificationNum();
            account.info.setVerified(true);
        }
        return null;
    }

    synchronized FcgiUserprofile.FcgiQZGetVerifiedPersonRsp getVerifiedPerson(FcgiUserprofile.FcgiQZGetVerifiedPersonReq req) throws Backend.Refused {
        Account account = session(req.getUID(), req.getSKey());
        if (!account.info.getVerified()) {
            return FcgiUserprofile.FcgiQZGetVerifiedPersonRsp.newBuilder().setRCode(0).build();
        }
        return FcgiUserprofile.FcgiQZGetVerifiedPersonRsp.newBuilder().setRCode(1)
                .setFullName(account.fullName).setIdentificationNum(account.idNumber).build();
    }

    /** Binds a WeChat account to the user, so that a later WeChat sign-in finds this account. */
    synchronized FcgiUserprofile.FcgiUpdateWxOpenIDRsp updateWxOpenId(FcgiUserprofile.FcgiUpdateWxOpenIDReq req) throws Backend.Refused {
        Account account = accounts.get(req.getUID());
        if (account == null || req.getWxJSCode().isEmpty()) {
            throw new Backend.Refused(2, "bind refused");
        }
        account.openId = "wx-" + req.getWxJSCode();
        return FcgiUserprofile.FcgiUpdateWxOpenIDRsp.getDefaultInstance();
    }

    // ---- fcgi/sns

    synchronized FcgiSns.FollowListRsp followers(FcgiSns.FollowListReq req) {
        FcgiSns.FollowListRsp.Builder rsp = FcgiSns.FollowListRsp.newBuilder();
        for (Map.Entry<Long, Set<Long>> entry : following.entrySet()) {
            if (entry.getValue().contains(req.getUID())) {
                rsp.addFollowList(FcgiSns.FollowItem.newBuilder().setToUID(entry.getKey()));
            }
        }
        return rsp.build();
    }

    synchronized FcgiSns.FollowListRsp followed(FcgiSns.FollowListReq req) {
        FcgiSns.FollowListRsp.Builder rsp = FcgiSns.FollowListRsp.newBuilder();
        for (long uid : following.getOrDefault(req.getUID(), new LinkedHashSet<>())) {
            rsp.addFollowList(FcgiSns.FollowItem.newBuilder().setToUID(uid));
        }
        return rsp.build();
    }

    synchronized FcgiSns.FollowListRsp friends(FcgiSns.FollowListReq req) {
        FcgiSns.FollowListRsp.Builder rsp = FcgiSns.FollowListRsp.newBuilder();
        for (long uid : following.getOrDefault(req.getUID(), new LinkedHashSet<>())) {
            if (relation(req.getUID(), uid) == FcgiSns.RelationType.RFriend) {
                rsp.addFollowList(FcgiSns.FollowItem.newBuilder().setToUID(uid));
            }
        }
        return rsp.build();
    }

    /** Unknown users and the user himself land in FailList. */
    synchronized FcgiSns.FollowRsp follow(FcgiSns.FollowReq req) throws Backend.Refused {
        if (!accounts.containsKey(req.getUID())) {
            throw new Backend.Refused(2, "no such user");
        }
        FcgiSns.FollowRsp.Builder rsp = FcgiSns.FollowRsp.newBuilder();
        for (long uid : req.getUIDListList()) {
            if (uid == req.getUID() || !accounts.containsKey(uid)) {
                rsp.addFailList(uid);
            } else {
                following.computeIfAbsent(req.getUID(), k -> new LinkedHashSet<>()).add(uid);
            }
        }
        return rsp.build();
    }

    /** Users that were not followed land in FailList. */
    synchronized FcgiSns.FollowRsp unfollow(FcgiSns.FollowReq req) {
        FcgiSns.FollowRsp.Builder rsp = FcgiSns.FollowRsp.newBuilder();
        Set<Long> followed = following.getOrDefault(req.getUID(), new LinkedHashSet<>());
        for (long uid : req.getUIDListList()) {
            if (!followed.remove(uid)) {
                rsp.addFailList(uid);
            }
        }
        return rsp.build();
    }

    synchronized FcgiSns.GetRelationRsp getRelation(FcgiSns.GetRelationReq req) {
        return FcgiSns.GetRelationRsp.newBuilder()
                .setRelation(FcgiSns.Relation.newBuilder().setRType(relation(req.getUID(), req.getToUID()))).build();
    }

    synchronized FcgiSns.RelationType relation(long uid, long toUid) {
        boolean follows = following.getOrDefault(uid, new LinkedHashSet<>()).contains(toUid);
        boolean followedBack = following.getOrDefault(toUid, new LinkedHashSet<>()).contains(uid);
        if (follows && followedBack) {
            return FcgiSns.RelationType.RFriend;
        }
        return follows ? FcgiSns.RelationType.RFollow : followedBack ? FcgiSns.RelationType.RBeFollowed : FcgiSns.RelationType.RNil;
    }

    // ---- fcgi/qz/hongniangmaster

    synchronized FcgiHongniangMaster.FcgiQRecruitApprenticeRsp recruitApprentice(FcgiHongniangMaster.FcgiQZRecruitApprenticeReq req) throws Backend.Refused {
        Account master = accounts.get(req.getMasterUID());
        Account apprentice = accounts.get(req.getApprenticeUID());
        if (master == null || apprentice == null || master == apprentice) {
            throw new Backend.Refused(2, "no such user");
        }
        if (apprentice.master != 0 && apprentice.master != master.uid) {
            throw new Backend.Refused(3, "already has a master");
        }
        apprentice.master = master.uid;
        return FcgiHongniangMaster.FcgiQRecruitApprenticeRsp.newBuilder()
                .setMasterUID(master.uid).setApprenticeUID(apprentice.uid).build();
    }

    // ----

    private Account create() {
        Account account = new Account(nextUid++);
        accounts.put(account.uid, account);
        return account;
    }

    private void startSession(Account account) {
        account.skey = token(16);
        account.imSig = token(32);
    }

    /** A first sign-in is one whose account has no saved profile yet. */
    private boolean isFirstLogin(Account account) {
        return account.info.getNickName().isEmpty();
    }

    private Account find(java.util.function.Predicate<Account> test) {
        for (Account account : accounts.values()) {
            if (test.test(account)) {
                return account;
            }
        }
        return null;
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
