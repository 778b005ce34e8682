/*
 * Receives either a success result or a failure description from an action.
 */
package com.ralrotia.eggplant.room.command;

import com.ralrotia.eggplant.room.core.ResultInfo;

public interface ResultCallback {
    void onSuccess(Object result);
    void onError(ResultInfo resultInfo);
}
