/*
 * Supplies the numeric error codes and the localized error messages that request callbacks and the
 * public API hand to listeners. Both inner classes are non-static, so each is created through a
 * helper instance, as errorHelper.new ErrorCodes(). ErrorMessages reads its text through the
 * helper's context, so the context must be set before messages are built.
 */
package com.tencent.mtt.abtestsdk.network;

import android.content.Context;

import com.tencent.mtt.abtestsdk.R;

public class ErrorHelper {

    private Context context;

    public ErrorHelper(Context context) {
        this.context = context;
    }

    /**
     * Codes are fixed in the constructor and run from 1001 to 1006. Only errorNotInit is public,
     * and it is read from outside this package; the other codes are package-private.
     */
    public class ErrorCodes {
        // SDK not init.
        public final int errorNotInit;
        // Unknown error.
        final int errorUnknown;
        // socket time out
        final int errorSocketTimeout;
        // connect time out
        final int errorConnectTimeout;
        // server error
        final int errorServer;
        // Json error
        final int errorJson;

        public ErrorCodes() {
            this.errorNotInit = 1001;
            this.errorUnknown = 1002;
            this.errorSocketTimeout = 1003;
            this.errorConnectTimeout = 1004;
            this.errorServer = 1005;
            this.errorJson = 1006;
        }
    }

    class ErrorMessages {
        // unknown error
        final String unknownErrorMessage;
        // Json error
        final String jsonErrorMessage;
        // socket time out
        final String socketTimeoutMessage;
        // connect time out
        final String connectTimeoutMessage;
        // server error
        final  String serverErrorMessage;

        /**
         * Each message is loaded from string resources when the object is built. With a null
         * context, every message becomes an empty string instead of a resource lookup.
         */
        ErrorMessages() {
            unknownErrorMessage = context != null
                    ? context.getResources().getString(R.string.unknown_error) : "";
            jsonErrorMessage = context != null
                    ? context.getResources().getString(R.string.json_error) : "";
            socketTimeoutMessage = context != null
                    ? context.getResources().getString(R.string.socket_timeout_error) : "";
            connectTimeoutMessage = context != null
                    ? context.getResources().getString(R.string.connect_timeout_error) : "";
            serverErrorMessage = context != null
                    ? context.getResources().getString(R.string.server_error) : "";
        }
    }

}
