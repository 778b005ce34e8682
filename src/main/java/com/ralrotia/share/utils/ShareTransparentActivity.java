/*
 * Runs a QQShare or QzoneShare channel inside this activity so that the channel can receive
 * onActivityResult. It reports each outcome as an ACTION_ONRESULT broadcast carrying the channel
 * number and status, then finishes. The starting intent supplies the app id, the channel number (3
 * or 4) and a serializable share entity. Any other channel number broadcasts status 0 at once,
 * with no channel extra.
 */
package com.ralrotia.share.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralrotia.share.Share;
import com.ralrotia.share.channel.QQShare;
import com.ralrotia.share.channel.QzoneShare;
import com.ralrotia.share.channel.ShareChannel;

/**
 * 因为qqshare
 * @see QQShare use #ActivityForResult to callback
 * this activity broadcasts the share result and then finishes itself
 */
public class ShareTransparentActivity extends Activity {
    public static final String KEY_SHARE_ENTITY = "KEY_SHARE_ENTITY";
    public static final String KEY_SHARE_CHANNEL = "KEY_SHARE_CHANNEL";
    public static final String KEY_SHARE_APPID = "KEY_SHARE_APPID";

    public static final String ACTION_ONRESULT = "ACTION_ONRESULT";
    public static final String KEY_SHARE_STATUS = "KEY_SHARE_STATUS";

    /**
     * qq_org、qzone_org
     * */
    private ShareChannel channel;
    /**
     * Every outcome reported by the channel becomes one broadcast followed by finish, so the
     * caller learns the result only through its receiver.
     */
    private Share.ShareListener listener = new Share.ShareListener() {
        @Override
        public void onShareResult(int channelNum, int status) {
            Intent intent = new Intent(ACTION_ONRESULT);
            intent.putExtra(KEY_SHARE_CHANNEL, channelNum);
            intent.putExtra(KEY_SHARE_STATUS, status);
            sendBroadcast(intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = getIntent().getStringExtra(KEY_SHARE_APPID);
        // The default of 0 matches neither case, so a missing extra goes to the branch that
        // broadcasts status 0.
        int channelNum= getIntent().getIntExtra(KEY_SHARE_CHANNEL, 0);
        switch (channelNum){
            case 3:
                channel = new QQShare(this,appId);
                break;
            case 4:
                channel = new QzoneShare(this,appId);
                break;
        }

        if (channel != null){
            // The channel gets this activity's listener, so its result reaches the broadcast path
            // above.
            channel.share((Share.ShareEntity) getIntent().getSerializableExtra(KEY_SHARE_ENTITY),listener);
        }else {
            Intent intent = new Intent(ACTION_ONRESULT);
            intent.putExtra(KEY_SHARE_STATUS,0);
            sendBroadcast(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel is reported here directly as status 2. Other results go to the channel to
        // interpret.
        if (resultCode == RESULT_CANCELED) {
            // The channel number is read again from the starting intent because the cancel path
            // bypasses the channel object.
            int channelNum= getIntent().getIntExtra(KEY_SHARE_CHANNEL, 0);
            listener.onShareResult(channelNum,2);
        } else {
            channel.onActivityResult(requestCode,resultCode,data);
        }
    }

}
