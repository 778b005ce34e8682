// Stand-in for the app's backend, which can't be had here: what it records and looks up besides
// accounts and rooms -- heartbeats, app activations, remote settings, reports, surveys and game
// questions, face-verification orders, and the avatar upload store with its image check
// (fcgi/ping/*, fcgi/mvpapplog/*, fcgi/tconf/*, fcgi/impeach/*, fcgi/investigation/*, fcgi/gw/*).
// All state lives in memory for the life of the process.
package backend;

import bellenor.FcgiGmSupervise;
import bellenor.FcgiGw;
import bellenor.FcgiInvestigation;
import bellenor.FcgiPeach;
import bellenor.FcgiPing;
import bellenor.FcgiPingComand;
import bellenor.FcgiTconf;
import bellenor.MvpDataCollect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class Records {
    private final Users users;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final TreeSet<Long> supervisors = new TreeSet<>();
    private final Map<String, Integer> activations = new HashMap<>();
    private final List<FcgiPeach.ImpeachReq> reports = new ArrayList<>();
    private final List<FcgiInvestigation.InvestigationAnswerReq> answers = new ArrayList<>();
    private final List<FcgiInvestigation.InvestigationInfo> questions = new ArrayList<>();
    private final Map<String, Integer> questionTurn = new HashMap<>();
    private final Map<String, String> faceOrders = new HashMap<>();
    /** Upload path -> its sign; files -> the uploaded bytes. */
    private final Map<String, String> uploadSigns = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private String baseUrl = "";

    Records(Users users) {
        this.users = users;
        String survey = "[\"很满意\",\"一般\",\"不满意\"]";
        question("1", FcgiInvestigation.EnumInvType.MALEQUESTION, "你对这次连麦的女嘉宾满意吗？", survey);
        question("2", FcgiInvestigation.EnumInvType.MALEQUESTION, "红娘的主持让你舒服吗？", survey);
        question("3", FcgiInvestigation.EnumInvType.FAMLEQUESTION, "你对这次连麦的男嘉宾满意吗？", survey);
        question("4", FcgiInvestigation.EnumInvType.FAMLEQUESTION, "红娘的主持让你舒服吗？", survey);
        question("5", FcgiInvestigation.EnumInvType.HONENIANGQUESTION, "这次连麦的嘉宾配合吗？", survey);
        question("6", FcgiInvestigation.EnumInvType.SONG, "《十年》", "{\"原唱\": \"陈奕迅\"}");
        question("7", FcgiInvestigation.EnumInvType.OPENQUESTION, "说说你理想中的另一半", "{\"提示\": \"性格、爱好都可以\"}");
        question("8", FcgiInvestigation.EnumInvType.QUICKQUESTION, "周末你更喜欢？", "{\"A\": \"宅在家\", \"B\": \"出去玩\"}");
    }

    private void question(String id, FcgiInvestigation.EnumInvType type, String title, String choices) {
        questions.add(FcgiInvestigation.InvestigationInfo.newBuilder().setID(id).setInvType(type).setTitle(title)
                .setInvDesc(title).setChoices(choices).build());
    }

    synchronized void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** A remote setting that fcgi/tconf/gettconf hands out (keys like "banner.home.1"). */
    public synchronized void putSetting(String key, String value) {
        settings.put(key, value);
    }

    /** Whether the install (uuid, qimei) has reported its activation. */
    public synchronized boolean activated(String uuid, String qimei) {
        return activations.containsKey(uuid + "/" + qimei);
    }

    public synchronized List<FcgiPeach.ImpeachReq> reports() {
        return new ArrayList<>(reports);
    }

    // ---- fcgi/gmsupervise: the GM supervisor list; every call answers the list after its change

    synchronized FcgiGmSupervise.SuperviseRsp supervise(String op, FcgiGmSupervise.SuperviseReq req) {
        if (op.equals("enable")) {
            supervisors.add(req.getUID());
        } else if (op.equals("disable")) {
            supervisors.remove(req.getUID());
        } else if (op.equals("clear")) {
            supervisors.clear();
        }
        return FcgiGmSupervise.SuperviseRsp.newBuilder().addAllSupervisors(supervisors).build();
    }

    // ---- fcgi/ping, fcgi/mvpapplog, fcgi/tconf, fcgi/impeach

    /** The heartbeat carries no account, so no command (such as LOGIN_FAILED) is ever due for it. */
    FcgiPing.FcgiPingRsp ping(FcgiPing.FcgiPingReq req) {
        return FcgiPing.FcgiPingRsp.newBuilder().setCmdCode(FcgiPingComand.PingCommand.DO_NOTHING).build();
    }

    /** RetCode 0 for the first activation of an install, 1 for a repeated one. */
    synchronized MvpDataCollect.ReportRsp activate(MvpDataCollect.ReportAppActivateReq req) {
        int seen = activations.merge(req.getUUID() + "/" + req.getQIMEI(), 1, Integer::sum);
        return MvpDataCollect.ReportRsp.newBuilder().setRetCode(seen == 1 ? 0 : 1).build();
    }

    synchronized FcgiTconf.FcgiTConfRsp settings(FcgiTconf.FcgiTConfReq req) {
        FcgiTconf.FcgiTConfRsp.Builder rsp = FcgiTconf.FcgiTConfRsp.newBuilder();
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            for (String path : req.getConfPathListList()) {
                if (setting.getKey().startsWith(path)) {
                    rsp.addConfItems(FcgiTconf.FcgiTConfItem.newBuilder().setKeyName(setting.getKey()).setStringVal(setting.getValue()));
                    break;
                }
            }
        }
        return rsp.build();
    }

    synchronized com.google.protobuf.Message impeach(FcgiPeach.ImpeachReq req) throws Backend.Refused {
        if (users.account(req.getReportUID()) == null || users.account(req.getReportToUID()) == null
                || req.getTextEvidenceCount() == 0) {
            throw new Backend.Refused(2, "bad report");
        }
        reports.add(req);
        return null;
    }

    // ---- fcgi/investigation

    /** Hands out QuestionNum questions of each asked type, taking turns through the bank. */
    synchronized FcgiInvestigation.InvestigationRsp questions(FcgiInvestigation.InvestigationReq req) {
        FcgiInvestigation.InvestigationRsp.Builder rsp = FcgiInvestigation.InvestigationRsp.newBuilder().setRtCode(0);
        for (FcgiInvestigation.InvestigationItem item : req.getItemListList()) {
            List<FcgiInvestigation.InvestigationInfo> ofType = new ArrayList<>();
            for (FcgiInvestigation.InvestigationInfo q : questions) {
                if (q.getInvType() == item.getInvType()) {
                    ofType.add(q);
                }
            }
            int count = Math.min(item.getQuestionNum(), ofType.size());
            for (int i = 0; i < count; i++) {
                int turn = questionTurn.merge(item.getInvType().name(), 1, Integer::sum) - 1;
                rsp.addQuestionList(ofType.get(turn % ofType.size()));
            }
        }
        return rsp.build();
    }

    synchronized FcgiInvestigation.InvestigationAnswerRsp answer(FcgiInvestigation.InvestigationAnswerReq req) {
        for (FcgiInvestigation.AnswerInfo answer : req.getAnswerListList()) {
            boolean known = false;
            for (FcgiInvestigation.InvestigationInfo q : questions) {
                known |= q.getID().equals(answer.getInvInfoId());
            }
            if (!known) {
                return FcgiInvestigation.InvestigationAnswerRsp.newBuilder().setRetCode(2).build();
            }
        }
        answers.add(req);
        return FcgiInvestigation.InvestigationAnswerRsp.newBuilder().setRetCode(0).build();
    }

    // ---- fcgi/gw

    /** An order for the face-verification service, signed over its fields. */
    synchronized FcgiGw.GetFaceIDRsp faceId(FcgiGw.GetFaceIDReq req) throws Backend.Refused {
        if (!req.getIdNo().matches("\\d{17}[\\dXx]") || req.getName().trim().isEmpty()) {
            throw new Backend.Refused(2, "bad id");
        }
        String faceId = users.token(8);
        String orderNo = users.token(8);
        String nonce = users.token(16);
        faceOrders.put(orderNo, req.getIdNo());
        return FcgiGw.GetFaceIDRsp.newBuilder().setFaceID(faceId).setOrderNo(orderNo).setNonceStr(nonce)
                .setSign(sha1(faceId + orderNo + nonce + req.getIdNo())).build();
    }

    /** CDNUrl is where the picture will be read; Sign is the address to upload it to. */
    synchronized FcgiGw.UploadFaceIconRsp uploadFaceIcon(FcgiGw.UploadFaceIconReq req) throws Backend.Refused {
        String name = req.getFile().replaceAll("[^A-Za-z0-9._-]", "");
        if (name.isEmpty()) {
            throw new Backend.Refused(2, "no file name");
        }
        String path = "/cdn/" + users.token(8) + "/" + name;
        String sign = users.token(16);
        uploadSigns.put(path, sign);
        return FcgiGw.UploadFaceIconRsp.newBuilder().setCDNUrl(baseUrl + path).setSign(baseUrl + path + "?sign=" + sign).build();
    }

    /**
     * ADT_OK for an uploaded picture that decodes (W 1), ADT_NOK for uploaded bytes that are no
     * picture, ADT_REVIEW for an address this backend does not hold.
     */
    synchronized FcgiGw.CVRecRsp audit(FcgiGw.CVRecReq req) {
        String url = req.getIMGURL();
        byte[] bytes = url.startsWith(baseUrl) ? files.get(url.substring(baseUrl.length())) : null;
        FcgiGw.AuditLevel level = FcgiGw.AuditLevel.ADT_REVIEW;
        if (bytes != null) {
            boolean picture;
            try {
                picture = ImageIO.read(new ByteArrayInputStream(bytes)) != null;
            } catch (IOException e) {
                picture = false;
            }
            level = picture ? FcgiGw.AuditLevel.ADT_OK : FcgiGw.AuditLevel.ADT_NOK;
        }
        return FcgiGw.CVRecRsp.newBuilder().setToken(users.token(8)).setAudit(level)
                .setW(level == FcgiGw.AuditLevel.ADT_OK ? 1 : 0).build();
    }

    /** Stores an upload sent to its signed address; false for a wrong or used sign. */
    synchronized boolean store(String path, String sign, byte[] bytes) {
        if (sign == null || !sign.equals(uploadSigns.get(path))) {
            return false;
        }
        uploadSigns.remove(path);
        files.put(path, bytes);
        return true;
    }

    synchronized byte[] file(String path) {
        return files.get(path);
    }

    private static String sha1(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                s.append(String.format("%02x", b));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
