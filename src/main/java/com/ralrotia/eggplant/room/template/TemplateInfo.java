/*
 * Holds a template's text and type, plus three static helpers. parseEmojiText replaces bracketed
 * lists of byte values with the UTF-8 text they encode. getDayPeriodText picks one of four
 * greetings from the current hour. getFilterTemplateInfo removes TYPE_ONLY_MM entries unless isMM
 * is true.
 */
package com.ralrotia.eggplant.room.template;

import android.support.annotation.Keep;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 模板信息
 */
@Keep
public class TemplateInfo {
    /**
     * Of these types, only TYPE_ONLY_MM is tested, in getFilterTemplateInfo.
     */
    public static final int TYPE_ALL_LIVE = 1;
    public static final int TYPE_ONLY_MM = 2;
    public String text;
    public int type;

    @Override
    public String toString() {
        return "TemplateInfo{" +
                "text='" + text + '\'' +
                ", type=" + type +
                '}';
    }

    /**
     * 将占位符转换为emoji文本
     */
    public static String parseEmojiText(String text) {
        // The reluctant match makes "[1][2]" two placeholders rather than one spanning both.
        Pattern pattern = Pattern.compile("\\[(.+?)\\]");
        Matcher matcher = pattern.matcher(text);

        StringBuilder newText = new StringBuilder();
        int index = 0;
        while (matcher.find()) {
            String group = matcher.group();
            newText.append(text.substring(index, matcher.start()));
            // index moves past the placeholder before parsing, so a placeholder that fails to
            // parse is dropped, and "a[x]b" becomes "ab".
            index = matcher.end();
            try {
                String subGp = group.substring(1, group.length()-1);
                String[] sep = subGp.split(",");
                byte[] bytes = new byte[sep.length];
                for (int i = 0; i < bytes.length; i++) {
                    // Each value must fit a signed byte (-128 to 127), and trim allows spaces. For
                    // example, "[72, 105]" becomes "Hi".
                    bytes[i] = Byte.parseByte(sep[i].trim());
                }
                newText.append(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        newText.append(text.substring(index));
        // An empty result falls back to the input, so a text made only of bad placeholders, such
        // as "[x]", is returned unchanged.
        if (newText.length()==0){
            return text;
        }
        return newText.toString();
    }

    /**
     * 获取当前时间段，早中晚
     */
    public static String getDayPeriodText(){
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // The hour ranges are 4 to 11, 12 to 13 and 14 to 18, with everything else, 19 to 3,
        // falling to the last branch. For example, 13:59 gives the second greeting.
        if (hour >= 4 && hour < 12) {
            return "早上好";
        } else if (hour >= 12 && hour < 14) {
            return "中午好";
        } else if (hour >= 14 && hour < 19) {
            return "下午好";
        } else {
            return "晚上好";
        }
    }


    /**
     * A null list gives a new empty list, and isMM gives a copy of every entry. Otherwise the
     * TYPE_ONLY_MM entries are left out.
     */
    public static List<TemplateInfo> getFilterTemplateInfo(List<TemplateInfo> infoList, boolean isMM){
        if (infoList == null){
            return new ArrayList<>();
        }
        if (isMM){
            return new ArrayList<>(infoList);
        }
        List<TemplateInfo> list = new ArrayList<>();
        for (TemplateInfo info : infoList) {
            if (info.type != TYPE_ONLY_MM){
                list.add(info);
            }
        }
        return list;
    }
}
