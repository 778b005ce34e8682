/*
 * Holds one gift's display and price data, plus the panel's selection and combo state. fromQzGift
 * builds an item from a service gift record. copyOf makes a separate item whose comboCount can be
 * changed for one send without touching the original.
 */
package com.ralrotia.eggplant.room.gift;

import android.support.annotation.NonNull;

import bellenor.QzGiftService;

public class GiftItem {
	public long giftId;
	public String iconUrl;
	public String name;
	public long price;
	public boolean hasAnimEffect; // big/small gift
	public String tagUrl;
	public int resType; // animation resource type
	public String resUrl;

	public boolean selected; // 是否被选中
	/**
	 * Counts combo clicks beyond the first send; GiftPresentView shows comboCount + 1.
	 */
	public int comboCount = 0; // 从0开始

	/**
	 * Copies every field except selected, so the copy starts unselected.
	 */
	public static GiftItem copyOf(GiftItem gift){
		final GiftItem item = new GiftItem();
		item.giftId = gift.giftId;
		item.iconUrl = gift.iconUrl;
		item.name = gift.name;
		item.price = gift.price;
		item.hasAnimEffect = gift.hasAnimEffect;
		item.tagUrl = gift.tagUrl;
		item.resType = gift.resType;
		item.resUrl = gift.resUrl;
		item.comboCount = gift.comboCount;
		return item;
	}

	public static GiftItem fromQzGift(QzGiftService.QZGift gift) {
		GiftItem item = new GiftItem();

		item.giftId = gift.getID();
		item.iconUrl = gift.getANDUrl();
		item.name = gift.getName();
		item.price = gift.getPrice();
		// Only gift type 2 counts as having an animation effect.
		item.hasAnimEffect = gift.getGiftType() == 2;
		item.tagUrl = gift.getANDLabelUrl();
		item.resType = gift.getANDResType();
		item.resUrl = gift.getANDResUrl();
		return item;
	}

    @NonNull
    @Override
    public String toString()
    {
        return "giftId=" + giftId +
                ",iconUrl=" + iconUrl +
                ",name=" + name +
                ",price=" + price +
                ",hasAnimEffect=" + hasAnimEffect +
                ",tagUrl=" + tagUrl +
                ",resType=" + resType +
                ",resUrl=" + resUrl +
				", comboCount="+comboCount
                ;
    }
}
