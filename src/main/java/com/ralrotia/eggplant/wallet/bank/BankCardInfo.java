package com.ralrotia.eggplant.wallet.bank;

import bellenor.FcgiQzAssets;

/**
 * A bank card: its bank's name and code (e.g. "ICBC"), its type (e.g. "储蓄卡") and its number.
 */
public class BankCardInfo {
    public String bankName = "";
    public String bankCode = "";
    public String cardType = "";
    public String cardNumber = "";

    static BankCardInfo from(FcgiQzAssets.BankCard card) {
        BankCardInfo info = new BankCardInfo();
        info.bankName = card.getBankName();
        info.bankCode = card.getBankCode();
        info.cardType = card.getCardType();
        info.cardNumber = card.getCardNo();
        return info;
    }

    @Override
    public String toString() {
        return bankName + " " + cardType + " " + cardNumber;
    }
}
