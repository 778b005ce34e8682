/*
 * Custom chat message for apprenticeship invites, typed APPRENTICESHIP on construction, carrying
 * an icon resource and an apprentice id.
 */
package com.ralrotia.eggplant.im.custome.apprenticeship;

import com.ralrotia.eggplant.im.custome.CustomeMessageBase;
import com.ralrotia.eggplant.R;

/**
 * 拜师用的消息类型
 */
public class ApprenticeshipMessage extends CustomeMessageBase {

    // 消息展示的图片资源
    public int iconRes = R.drawable.admission_invitation;

    public long apprenticeId = 0;

    public ApprenticeshipMessage() {
        type = ContentType.APPRENTICESHIP;
    }
}
