/*
 * Takes all its behaviour from WXEntryBaseActivity and declares nothing of its own.
 */
package com.ralrotia.eggplant.wxapi;

import com.ralrotia.login.weixin.WXEntryBaseActivity;

public class WXEntryActivity extends WXEntryBaseActivity {
}
