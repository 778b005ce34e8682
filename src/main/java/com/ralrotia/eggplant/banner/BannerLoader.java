/*
 * Builds the banner list from remote config entries whose keys start with a fixed prefix, adds one
 * built-in recruit banner, keeps only active items and sorts them by weight, highest first.
 * loadBanners asks ConfigCenter for the config. In the callback, parseConfig groups flat keys of
 * the form prefix.groupID.field into one map per group, buildItem turns each map into a BannerItem
 * that carries its group id, and the sorted list goes to the caller's callback. One shared
 * instance is created lazily through a holder class.
 */
package com.ralrotia.eggplant.banner;

import com.ralrotia.commonutils.NumberParser;
import com.ralrotia.config.ConfigCenter;
import com.ralrotia.eggplant.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BannerLoader {

    public interface BannersCallback {
        void onLoaded(List<BannerItem> items);
    }

    private BannerLoader () {
    }

    public static BannerLoader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The JVM initializes INSTANCE only when getInstance first touches this class, and class
     * initialization runs once even under concurrent calls.
     */
    private static class InstanceHolder {
        private static final BannerLoader INSTANCE = new BannerLoader();
    }

    /**
     * The same prefix selects what ConfigCenter loads and is stripped from each key in
     * parseConfig, together with the one character after it.
     */
    private String configKeyPrefix = "root.qz.banner";

    public void loadBanners(final BannersCallback callback) {
        ConfigCenter.getInstance().loadConfig(configKeyPrefix,
                new ConfigCenter.ConfigCallback() {
                    @Override
                    public void onConfigLoaded(HashMap<String, String> config) {
                        final ArrayList<BannerItem> banners = new ArrayList<>();
                        HashMap<String, HashMap<String, String>> items = parseConfig(config);

                        // 添加一项默认的
                        items.put("1", new HashMap<String, String>(){
                            {
                                // The built-in banner is stored under group id "1", so it replaces
                                // any config group with that id. Its weight of -1 sorts it after
                                // every banner whose weight is larger.
                                put("title",       "红娘招募");
                                put("begin_time",  "0");
                                put("end_time",    "-1");
                                put("res",         String.valueOf(R.drawable.date_banner_recruit));
                                put("url",         "qz://recruit");
                                put("weight",      "-1");
                            }
                        });
                        // HashMap iteration order is unspecified, so banners with equal weight
                        // keep no fixed order. Collections.sort is stable, but it starts from that
                        // order.
                        for (String key : items.keySet()) {
                            HashMap<String, String> item = items.get(key);
                            BannerItem bannerItem = buildItem(key, item);
                            // Only items whose isActive returns true reach the callback; the rest
                            // are dropped.
                            if (bannerItem.isActive()) {
                                banners.add(bannerItem);
                            }
                        }
                        if (banners.size() > 1) {
                            Collections.sort(banners, new Comparator<BannerItem>() {
                                @Override
                                public int compare(BannerItem obj1, BannerItem obj2) {
                                    return compareByWeight(obj1, obj2);
                                }

                                public int compareByWeight(BannerItem one, BannerItem two) {
                                    // Sorts in descending order: one.weight 3.0 against two.weight
                                    // 1.0 returns -1, so the weight-3 banner comes first; equal
                                    // weights return 0.
                                    return one.weight < two.weight ? 1 : (one.weight > two.weight ? -1 : 0);
                                }
                            });
                        }
                        // The list passed on may be empty when no item is active.
                        if (callback != null) {
                            callback.onLoaded(banners);
                        }
                    }
                });
    }

    /**
     * Take the key root.qz.banner.2.title with value X: it ends up as items["2"]["title"] = X. The
     * key root.qz.banner.2 leaves only one part after the prefix, and root.qz.banner.2.a.b leaves
     * three, so both are skipped. A null config yields an empty map.
     */
    private HashMap<String, HashMap<String, String>> parseConfig(HashMap<String, String> config) {
        HashMap<String, HashMap<String, String>> items = new HashMap<>();

        if (config != null) {
            for (String srcKey : config.keySet()) {
                if (srcKey.startsWith(configKeyPrefix) &&
                    srcKey.length() > configKeyPrefix.length() + 1) {

                    String value = config.get(srcKey);
                    String keyPath = srcKey.substring(configKeyPrefix.length() + 1);
                    String[] keys = keyPath.split("\\.");
                    if (keys.length == 2) {
                        String groupID = keys[0];
                        String infoKey = keys[1];

                        HashMap<String, String> params = items.get(groupID);
                        if (params == null) {
                            params = new HashMap<>();
                            items.put(groupID, params);
                        }
                        params.put(infoKey, value);
                    }
                }
            }
        }

        return items;
    }

    /**
     * The group id is stored as status. Only the keys read here are used, and any other field in
     * the group is ignored. A missing field comes back from the map as null and is passed to
     * NumberParser unchanged.
     */
    private BannerItem buildItem(String status, HashMap<String, String> params) {
        String  title      = params.get("title");
        String  beginTimeX = params.get("begin_time");
        String  endTimeX   = params.get("end_time");
        String  img        = params.get("img");
        String  res        = params.get("res");
        String  url        = params.get("url");
        String  weight     = params.get("weight");

        BannerItem item = new BannerItem();
        item.status = status;
        item.title = title;
        item.beginTime = NumberParser.parseLong(beginTimeX);
        item.endTime = NumberParser.parseLong(endTimeX);
        item.imageUrl = img;
        item.imageRes = NumberParser.parseInt(res);
        item.linkUrl = url;
        item.weight = NumberParser.parseFloat(weight);
        return item;
    }

}
