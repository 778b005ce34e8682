/*
 * Starts an activity and reports success as a boolean, printing any exception from startActivity
 * instead of throwing it.
 */
package com.ralrotia.share.utils;

import android.content.Context;
import android.content.Intent;

public class ActivityStarter {
    public static boolean startSafely(Context context,Intent intent){
        boolean RESULT = false;
        try{
            context.startActivity(intent);
            RESULT = true;
        }catch (Exception e){
            e.printStackTrace();
            RESULT = false;
        }
        return RESULT;
    }
}
