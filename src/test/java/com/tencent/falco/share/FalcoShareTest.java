package com.tencent.falco.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tencent.falco.base.IShareService;
import com.tencent.falco.framework.Falco;
import com.tencent.falco.framework.FalcoBootTestAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FalcoShareTest {

    // FALCO-08: the default share sheet shares to QQ; the result broadcast reaches the caller
    @Test
    public void shareSheetToQQ() {
        FalcoBootTestAccess.boot();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] got = {-1, -1};
        IShareService share = Falco.getService(IShareService.class);
        share.openShareWithDefaultUI(host, new IShareService.ShareEntity("t", "c", "http://127.0.0.1/s"),
                (channel, status) -> {
                    got[0] = channel;
                    got[1] = status;
                });
        Intent sheet = shadowOf(host).getNextStartedActivity();
        ShareAssistActivity activity = Robolectric.buildActivity(ShareAssistActivity.class, sheet).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShareDialogFragment dialog = (ShareDialogFragment) activity.getFragmentManager().findFragmentByTag("share");
        assertNotNull(dialog);
        // tapping QQ sends the page tagged with its source to QQ, from the sheet's screen
        dialog.getDialog().findViewById(R.id.share_qq_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1/s?&source=1", dialog.shareEntity.getUrl());
        // QQ's answer, an activity result of the sheet's screen, reaches the caller's listener
        // and closes the sheet
        assertEquals(IShareService.SHARE_CHANNEL_QQ, got[0]);
        assertEquals(IShareService.SHARE_STATUS_COMPLETE, got[1]);
        assertTrue(activity.isFinishing());
    }

    // FALCO-09: WeChat answers through the app's WeChat entry screen; the answer reaches the listener
    @Test
    public void wechatChannelThroughEntryScreen() {
        Application app = FalcoBootTestAccess.boot();
        int[] got = shareWithoutUi("http://127.0.0.1/w", IShareService.SHARE_CHANNEL_WEIXIN_FRIEND);
        Robolectric.buildActivity(com.ralrotia.eggplant.wxapi.WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IShareService.SHARE_CHANNEL_WEIXIN_FRIEND, got[0]);
        assertEquals(IShareService.SHARE_STATUS_COMPLETE, got[1]);
    }

    // FALCO-09: copy-link shares without UI: the url (with the channel name) goes to the clipboard
    @Test
    public void copyLinkChannel() {
        Application app = FalcoBootTestAccess.boot();
        int[] got = shareWithoutUi("http://127.0.0.1/s?from=$from$", IShareService.SHARE_CHANNEL_COPY);
        assertEquals(IShareService.SHARE_STATUS_COMPLETE, got[1]);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://127.0.0.1/s?from=copy", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // FALCO-09: QQ without UI runs in the share host screen and reports through its broadcast
    @Test
    public void qqChannelThroughHostScreen() {
        Application app = FalcoBootTestAccess.boot();
        int[] got = shareWithoutUi("http://127.0.0.1/q", IShareService.SHARE_CHANNEL_QQ);
        Intent started = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(ShareTransparentActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IShareService.SHARE_CHANNEL_QQ, got[0]);
        assertEquals(IShareService.SHARE_STATUS_COMPLETE, got[1]);
    }

    /** Shares url to channel from a new host screen, without the sheet; the listener's channel and status land in the array. */
    private static int[] shareWithoutUi(String url, int channel) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] got = {-1, -1};
        Falco.getService(IShareService.class).share(host, new IShareService.ShareEntity("t", "c", url), channel,
                (answered, status) -> {
                    got[0] = answered;
                    got[1] = status;
                });
        return got;
    }
}
