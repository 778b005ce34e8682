package com.ralrotia.eggplant.userRegister.login.carrier;

/**
 * Tells the login page which carrier ("CM", "CU" or "CT") verified the SIM's number, so that it
 * can show that carrier's terms.
 */
public interface ProtocolCallback {
    void onOperatorResult(boolean isSuccess, String operatorType);
}
