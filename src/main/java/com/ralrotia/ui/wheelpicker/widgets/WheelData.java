package com.ralrotia.ui.wheelpicker.widgets;

import android.content.res.AssetManager;

import com.ralrotia.ui.wheelpicker.WheelPicker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The two-level lists of the linked wheels, read from a JSON asset:
 * [{"name": "...", "&lt;itemsKey&gt;": ["...", ...]}, ...].
 */
class WheelData {

    static class Group {
        String name;
        List<String> items = new ArrayList<>();
    }

    /**
     * The groups of the asset; none when it cannot be read.
     */
    static List<Group> load(AssetManager assets, String file, String itemsKey) {
        List<Group> groups = new ArrayList<>();
        try (InputStream in = assets.open(file)) {
            byte[] bytes = new byte[in.available()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Group group = new Group();
                group.name = object.getString("name");
                JSONArray items = object.getJSONArray(itemsKey);
                for (int j = 0; j < items.length(); j++) {
                    group.items.add(items.getString(j));
                }
                groups.add(group);
            }
        } catch (Exception e) {
            groups.clear();
        }
        return groups;
    }

    static List<String> names(List<Group> groups) {
        List<String> names = new ArrayList<>();
        for (Group group : groups) {
            names.add(group.name);
        }
        return names;
    }

    static String current(WheelPicker picker) {
        List data = picker.getData();
        int position = picker.getCurrentItemPosition();
        return position < data.size() ? String.valueOf(data.get(position)) : "";
    }
}
