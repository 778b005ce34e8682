// Stand-in for the app's backend, which can't be had here: a plain HTTP server on 127.0.0.1 (a free
// port) that answers every fcgi/... service the app calls, the way com.ralrotia.rpc.RpcTask talks:
// POST <url>/<service> with the protobuf request as the body; the answer is the protobuf response,
// a refusal is the header Fcgi-Ret (non-zero) with Fcgi-Error. Each answer is computed from the
// request and the in-memory state of Users, Rooms, Records, Posts and Banks. It also keeps the uploaded
// avatars (PUT or POST to the signed address, GET from the CDN address) and serves the gifts' effect
// packs, which Rooms makes.
// Start it with Backend.start() (tests) or main(); the app reaches it through the setting
// server.url (see eggplant.device.DeviceInfoProvider.getServerUrl).
package backend;

import bellenor.FcgiGmSupervise;
import bellenor.FcgiGw;
import bellenor.FcgiHongniangMaster;
import bellenor.FcgiInvestigation;
import bellenor.FcgiOnboard;
import bellenor.FcgiPeach;
import bellenor.FcgiPing;
import bellenor.FcgiQzAssets;
import bellenor.FcgiQzGift;
import bellenor.FcgiQzRoomData;
import bellenor.FcgiSns;
import bellenor.FcgiTconf;
import bellenor.FcgiUserprofile;
import bellenor.MineServices;
import bellenor.MvpDataCollect;
import bellenor.MvpLoginservice;
import bellenor.QzFeedsRecommend;
import bellenor.QzRoom;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Backend {

    /** A service's refusal: sent as Fcgi-Ret / Fcgi-Error with an empty body. */
    static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Service<Q extends Message> {
        Message serve(Q request) throws Refused;
    }

    private static Backend running;

    public final Users users = new Users();
    public final Rooms rooms = new Rooms(users);
    public final Records records = new Records(users);
    public final Posts posts = new Posts(users, rooms);
    public final Banks banks = new Banks(users);
    private final Map<String, Service<Message>> services = new HashMap<>();
    private final Map<String, Parser<? extends Message>> parsers = new HashMap<>();
    private HttpServer server;
    private String url;

    /** Starts the backend once per process and returns its address, e.g. http://127.0.0.1:40123. */
    public static synchronized String start() throws IOException {
        if (running == null) {
            Backend backend = new Backend();
            backend.listen();
            running = backend;
        }
        return running.url;
    }

    /** The running backend, for a look at its state; null before start(). */
    public static synchronized Backend get() {
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("[backend] listening at " + start());
        Thread.currentThread().join();
    }

    private Backend() {
        on("fcgi/onboard/getvcode", FcgiOnboard.FcgiLoginGetVcodeReq.parser(), users::getVcode);
        on("fcgi/onboard/login", FcgiOnboard.FcgiLoginCheckVcodeReq.parser(), users::login);
        on("fcgi/onboard/oalogin", FcgiOnboard.FcgiLoginOAuthReq.parser(), users::oauthLogin);
        on("fcgi/onboard/logintokenverify", FcgiGw.LoginTokenVerifyReq.parser(), users::verifyLoginToken);
        on("fcgi/onboard/logout", MvpLoginservice.LogoutReq.parser(), users::logout);
        on("fcgi/onboard/signout", MvpLoginservice.SignOutReq.parser(), users::signOut);

        on("fcgi/userprofile/checknick", FcgiUserprofile.FcgiCheckNickNameReq.parser(), users::checkNickName);
        on("fcgi/userprofile/fcgiqzgetuserhomepage", FcgiUserprofile.FcgiQZGetUserHomePageReq.parser(), req -> users.homePage(req, rooms));
        on("fcgi/userprofile/qzgetuserinfo", FcgiUserprofile.FcgiQZGetUserInfoReq.parser(), users::getUserInfo);
        on("fcgi/userprofile/qzgetpersondetailinfo", FcgiUserprofile.FcgiQZGetPersonDetailInfoReq.parser(), users::getPersonDetails);
        on("fcgi/userprofile/qzgetseekconditions", FcgiUserprofile.FcgiQZGetSeekConditionsReq.parser(), users::getSeekConditions);
        on("fcgi/userprofile/qzupdateuserinfo", FcgiUserprofile.FcgiQZUpdateUserInfoReq.parser(), users::updateUserInfo);
        on("fcgi/userprofile/qzupdatepersondetailinfo", FcgiUserprofile.FcgiQZUpdatePersonDetailInfoReq.parser(), users::updatePersonDetail);
        on("fcgi/userprofile/qzupdateseekconditions", FcgiUserprofile.FcgiQZUpdateSeekConditionsReq.parser(), users::updateSeekConditions);
        on("fcgi/userprofile/qzsetmakematcher", FcgiUserprofile.FcgiQZSetMakeMatcherReq.parser(), users::setMakeMatcher);
        on("fcgi/userprofile/qzsetverifiedperson", FcgiUserprofile.FcgiQZSetVerifiedPersonReq.parser(), users::setVerifiedPerson);
        on("fcgi/userprofile/qzgetverifiedperson", FcgiUserprofile.FcgiQZGetVerifiedPersonReq.parser(), users::getVerifiedPerson);
        on("fcgi/userprofile/updatewxopenid", FcgiUserprofile.FcgiUpdateWxOpenIDReq.parser(), users::updateWxOpenId);

        on("fcgi/sns/followerlist", FcgiSns.FollowListReq.parser(), users::followers);
        on("fcgi/sns/followedlist", FcgiSns.FollowListReq.parser(), users::followed);
        on("fcgi/sns/friendlist", FcgiSns.FollowListReq.parser(), users::friends);
        on("fcgi/sns/follow", FcgiSns.FollowReq.parser(), users::follow);
        on("fcgi/sns/unfollow", FcgiSns.FollowReq.parser(), users::unfollow);
        on("fcgi/sns/getrelation", FcgiSns.GetRelationReq.parser(), users::getRelation);
        on("fcgi/qz/hongniangmaster/recruitapprentice", FcgiHongniangMaster.FcgiQZRecruitApprenticeReq.parser(), users::recruitApprentice);

        on("fcgi/qzroom/createroom", QzRoom.QZCreateRoomReq.parser(), rooms::createRoom);
        on("fcgi/qzroom/enterroom", QzRoom.QZEnterRoomReq.parser(), rooms::enterRoom);
        on("fcgi/qzroom/exitroom", QzRoom.QZExitRoomReq.parser(), rooms::exitRoom);
        on("fcgi/qzroom/applylive", QzRoom.QZApplyLiveReq.parser(), rooms::applyLive);
        on("fcgi/qzroom/invitemembers", QzRoom.QZInviteLiveReq.parser(), rooms::inviteLive);
        on("fcgi/qzroom/agreeinvitation", QzRoom.QZAgreeInviteLiveReq.parser(), rooms::agreeInvitation);
        on("fcgi/qzroom/refusedinvitation", QzRoom.QZRefusedInviteLiveReq.parser(), rooms::refuseInvitation);
        on("fcgi/qzroom/pushlive", QzRoom.QZPushLiveReq.parser(), rooms::pushLive);
        on("fcgi/qzroom/kickout", QzRoom.QZKickOutReq.parser(), rooms::kickOut);
        on("fcgi/qzroom/roomack", QzRoom.QZRoomAckReq.parser(), rooms::roomAck);
        on("fcgi/qzroom/sendgift", QzRoom.QZSendGiftReq.parser(), rooms::sendGift);
        on("fcgi/qzroom/broadcast", QzRoom.QZBroadcastReq.parser(), rooms::broadcast);
        on("fcgi/qzroom/freelive", QzRoom.QZFreeLiveReq.parser(), rooms::freeLive);
        on("fcgi/qzgift/queryonsalegiftlist", FcgiQzGift.QZQueryOnSaleGiftListReq.parser(), rooms::giftList);
        on("fcgi/qzgift/queryonliveprice", FcgiQzGift.QueryOnLivePriceReq.parser(), rooms::livePrice);
        on("fcgi/qzgift/queryroomgiftrank", FcgiQzGift.QueryRoomGiftRankReq.parser(), rooms::giftRank);
        on("fcgi/qzassets/querybalance", FcgiQzAssets.QZQueryBalanceReq.parser(), rooms::queryBalance);
        on("fcgi/qzassets/openwithdraw", FcgiQzAssets.OpenWithDrawReq.parser(), rooms::openWithdraw);
        on("fcgi/qzassets/queryprofit", FcgiQzAssets.QZQueryProfitReq.parser(), rooms::queryProfit);
        on("fcgi/qzassets/bindbankcard", FcgiQzAssets.BindBankCardReq.parser(), banks::bind);
        on("fcgi/qzassets/querybankcardinfo", FcgiQzAssets.QueryBankCardInfoReq.parser(), banks::cardInfo);
        on("fcgi/qzassets/querybankcardlist", FcgiQzAssets.QueryBankCardListReq.parser(), banks::cards);
        on("fcgi/qzrecommend/queryhomefeeds", QzFeedsRecommend.QZFeedsReq.parser(), rooms::feeds);
        on("fcgi/qzroomdata/roomstatistic", FcgiQzRoomData.RoomStatisticReq.parser(), rooms::statistic);

        on("fcgi/qzpost/getpostlist", MineServices.GetPostListReq.parser(), posts::postList);
        on("fcgi/qzpost/likepost", MineServices.LikePostReq.parser(), posts::likePost);
        on("fcgi/qzpost/deletepost", MineServices.DeletePostReq.parser(), posts::deletePost);
        on("fcgi/qzpost/getpoststat", MineServices.GetPostStatReq.parser(), posts::postStat);
        on("fcgi/qzpost/publishpost", MineServices.PublishPostReq.parser(), posts::publishPost);
        on("fcgi/qzpost/getfollowfeed", MineServices.GetFollowFeedReq.parser(), posts::followFeed);
        on("fcgi/qzpost/getlikelist", MineServices.GetLikeListReq.parser(), posts::likeList);
        on("fcgi/qzpost/getunread", MineServices.GetUnreadReq.parser(), posts::unread);
        on("fcgi/qzroom/getlivestatus", MineServices.GetLiveStatusReq.parser(), posts::liveStatus);
        on("fcgi/sns/getblacklist", MineServices.BlackListReq.parser(), posts::getBlackList);
        on("fcgi/sns/addblacklist", MineServices.BlackListReq.parser(), posts::addBlackList);
        on("fcgi/sns/removeblacklist", MineServices.BlackListReq.parser(), posts::removeBlackList);

        on("fcgi/ping/postinfo", FcgiPing.FcgiPingReq.parser(), records::ping);
        on("fcgi/mvpapplog/reportappactivate", MvpDataCollect.ReportAppActivateReq.parser(), records::activate);
        on("fcgi/tconf/gettconf", FcgiTconf.FcgiTConfReq.parser(), records::settings);
        on("fcgi/impeach/impeachentry", FcgiPeach.ImpeachReq.parser(), records::impeach);
        on("fcgi/investigation/queryquestionlist", FcgiInvestigation.InvestigationReq.parser(), records::questions);
        on("fcgi/investigation/AnswerQuestionList", FcgiInvestigation.InvestigationAnswerReq.parser(), records::answer);
        on("fcgi/gw/faceid", FcgiGw.GetFaceIDReq.parser(), records::faceId);
        on("fcgi/gw/uploadfaceicon", FcgiGw.UploadFaceIconReq.parser(), records::uploadFaceIcon);
        on("fcgi/gw/cvrec", FcgiGw.CVRecReq.parser(), records::audit);
        for (String op : new String[]{"query", "enable", "disable", "clear"}) {
            on("fcgi/gmsupervise/" + op, FcgiGmSupervise.SuperviseReq.parser(), req -> records.supervise(op, req));
        }
    }

    @SuppressWarnings("unchecked")
    private <Q extends Message> void on(String service, Parser<Q> parser, Service<Q> handler) {
        parsers.put(service, parser);
        services.put(service, (Service<Message>) handler);
    }

    private void listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One thread: requests are answered one at a time, in the order they come.
        server.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        records.setBaseUrl(url);
        rooms.setBaseUrl(url);
    }

    private void handle(HttpExchange exchange) throws IOException {
        long received = System.currentTimeMillis();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/cdn/")) {
                serveFile(exchange, path, body);
                return;
            }
            String name = path.substring(1);
            Service<Message> service = services.get(name);
            if (service == null || !exchange.getRequestMethod().equals("POST")) {
                send(exchange, 404, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Fcgi-Srtime", "" + received);
            Message answer;
            try {
                answer = service.serve(parsers.get(name).parseFrom(body));
            } catch (InvalidProtocolBufferException e) {
                send(exchange, 400, new byte[0]);
                return;
            } catch (Refused refused) {
                exchange.getResponseHeaders().set("Fcgi-Ret", "" + refused.code);
                exchange.getResponseHeaders().set("Fcgi-Error", refused.getMessage());
                answer = null;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
            exchange.getResponseHeaders().set("Fcgi-Sstime", "" + System.currentTimeMillis());
            send(exchange, 200, answer != null ? answer.toByteArray() : new byte[0]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    private void serveFile(HttpExchange exchange, String path, byte[] body) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            byte[] file = path.startsWith(Rooms.EFFECT_PACKS) ? rooms.effectPack(path) : records.file(path);
            send(exchange, file != null ? 200 : 404, file != null ? file : new byte[0]);
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        String sign = query != null && query.startsWith("sign=") ? query.substring(5) : null;
        send(exchange, records.store(path, sign, body) ? 200 : 403, new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
