package com.ralrotia.pay;

/**
 * The app's and the user's parameters of a Midas request; appId is the Midas offer id.
 */
public class PayParams {
    public String appId;
    public String openId;
    public String openKey;
    public String sessionId;
    public String sessionType;
    public String pf;
    public String pfKey;
    public String reserv;
    public String resId;
}
