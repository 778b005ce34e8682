package com.ralrotia.eggplant.ugc.priseList;

import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.ugc.publish.data.UgcPostInfo;

/**
 * One like received: who liked which of my posts.
 */
public class PriseItem {
    public UserInfo user;
    public UgcPostInfo post;
}
