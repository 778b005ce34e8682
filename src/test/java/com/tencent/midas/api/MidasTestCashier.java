/*
 * Replaces the static APMidasPayAPI.cashier with lambdas so a test decides how each payment ends:
 * payAll answers result code 0 with the requested save value as the amount saved, and failAll
 * answers a given code. Both add every request they see to one shared static list. reset empties
 * that list and sets the cashier to APMidasPayAPI.NOT_PAID, so call it between tests.
 */
package com.tencent.midas.api;

import com.tencent.midas.api.request.APMidasGameRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only: a Midas cashier that takes every payment and keeps the requests it saw.
 */
public class MidasTestCashier {
    public static final List<APMidasGameRequest> requests = new ArrayList<>();

    public static void payAll() {
        APMidasPayAPI.cashier = request -> {
            requests.add(request);
            APMidasResponse response = new APMidasResponse();
            response.resultCode = 0;
            // saveValue is a string; if it is not a decimal integer, Integer.parseInt throws
            // NumberFormatException inside the cashier.
            response.realSaveNum = Integer.parseInt(request.saveValue);
            return response;
        };
    }

    /** Every payment fails with code. */
    public static void failAll(int code) {
        APMidasPayAPI.cashier = request -> {
            requests.add(request);
            APMidasResponse response = new APMidasResponse();
            response.resultCode = code;
            return response;
        };
    }

    public static void reset() {
        requests.clear();
        APMidasPayAPI.cashier = APMidasPayAPI.NOT_PAID;
    }
}
