package com.ralrotia.eggplant.recommend.data;

import com.ralrotia.eggplant.model.UserInfo;

/**
 * One recommended live user.
 */
public class RecommendLiveItem {
    public UserInfo userInfo;
}
