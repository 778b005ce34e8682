// Part of the backend stand-in (see Backend): the bank cards that users have their gift income paid
// to. A card's bank and type come from the first six digits of its number (a small table of
// issuers); a bind needs a known card, the holder's name, an 18-character id number and, for a
// verified account, the verified name.
package backend;

import bellenor.FcgiQzAssets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Banks {
    /** The code the app shows as a failed bind. */
    static final int BIND_FAILED = 10000;

    private static final String[][] ISSUERS = {
            {"622202", "中国工商银行", "ICBC", "储蓄卡"},
            {"621661", "中国银行", "BOC", "储蓄卡"},
            {"622588", "招商银行", "CMB", "储蓄卡"},
            {"621700", "中国建设银行", "CCB", "储蓄卡"},
            {"622848", "中国农业银行", "ABOC", "储蓄卡"},
            {"621799", "中国邮政储蓄银行", "PSBC", "储蓄卡"},
            {"622262", "交通银行", "BOCM", "储蓄卡"},
            {"622155", "平安银行", "PAB", "储蓄卡"},
            {"625802", "招商银行", "CMB", "信用卡"},
    };

    private final Users users;
    private final Map<Long, List<FcgiQzAssets.BankCard>> cards = new HashMap<>();

    Banks(Users users) {
        this.users = users;
    }

    /** The card of a number with a known issuer, or null. */
    static FcgiQzAssets.BankCard card(String cardNo) {
        if (cardNo.length() < 16 || !cardNo.matches("\\d+")) {
            return null;
        }
        for (String[] issuer : ISSUERS) {
            if (cardNo.startsWith(issuer[0])) {
                return FcgiQzAssets.BankCard.newBuilder().setBankName(issuer[1]).setBankCode(issuer[2])
                        .setCardType(issuer[3]).setCardNo(cardNo).build();
            }
        }
        return null;
    }

    synchronized FcgiQzAssets.QueryBankCardInfoRsp cardInfo(FcgiQzAssets.QueryBankCardInfoReq req) throws Backend.Refused {
        FcgiQzAssets.BankCard card = card(req.getCardNo());
        if (card == null) {
            throw new Backend.Refused(1, "unknown card");
        }
        return FcgiQzAssets.QueryBankCardInfoRsp.newBuilder().setCard(card).build();
    }

    synchronized FcgiQzAssets.BindBankCardRsp bind(FcgiQzAssets.BindBankCardReq req) throws Backend.Refused {
        Users.Account account = users.session(req.getUID(), req.getSKey());
        FcgiQzAssets.BankCard card = card(req.getCardNo());
        String holder = req.getCardHolder().trim();
        if (card == null) {
            throw new Backend.Refused(BIND_FAILED, "card not supported");
        }
        if (holder.isEmpty() || !req.getIdNo().matches("\\d{17}[\\dXx]")) {
            throw new Backend.Refused(BIND_FAILED, "bad holder or id number");
        }
        if (!account.fullName.isEmpty() && !account.fullName.equals(holder)) {
            throw new Backend.Refused(BIND_FAILED, "holder is not the verified name");
        }
        List<FcgiQzAssets.BankCard> list = cards.computeIfAbsent(account.uid, uid -> new ArrayList<>());
        list.removeIf(c -> c.getCardNo().equals(card.getCardNo()));
        list.add(card);
        return FcgiQzAssets.BindBankCardRsp.newBuilder().setCard(card).build();
    }

    synchronized FcgiQzAssets.QueryBankCardListRsp cards(FcgiQzAssets.QueryBankCardListReq req) throws Backend.Refused {
        Users.Account account = users.session(req.getUID(), req.getSKey());
        return FcgiQzAssets.QueryBankCardListRsp.newBuilder()
                .addAllCards(cards.getOrDefault(account.uid, new ArrayList<>())).build();
    }
}
