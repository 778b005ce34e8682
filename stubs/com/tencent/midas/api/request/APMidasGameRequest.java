// Stand-in for the Midas pay SDK (com.tencent.midas), which no registry serves:
// a top-up request.
package com.tencent.midas.api.request;

public class APMidasGameRequest {
    public String offerId;
    public String openId;
    public String openKey;
    public String sessionId;
    public String sessionType;
    public String pf;
    public String pfKey;
    public String reserv;
    public String zoneId;
    public String acctType;
    public boolean isCanChange;
    public String saveValue;
    public String resId;
}
