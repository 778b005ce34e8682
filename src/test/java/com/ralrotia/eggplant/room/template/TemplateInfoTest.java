/*
 * Checks two static helpers of TemplateInfo. parseEmojiText turns bracketed lists of signed byte
 * values into UTF-8 text. getFilterTemplateInfo keeps or drops templates by type according to a
 * boolean flag.
 */
package com.ralrotia.eggplant.room.template;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

// ROOM-35: the message-template helpers.
public class TemplateInfoTest {

    /**
     * Builds a template with only its text and type set, which is all the filter reads in these
     * cases.
     */
    private static TemplateInfo template(String text, int type) {
        TemplateInfo info = new TemplateInfo();
        info.text = text;
        info.type = type;
        return info;
    }

    @Test
    public void bytePlaceholdersBecomeUtf8TextAndBadGroupsAreDropped() {
        // A whole string that is one byte group is decoded, so [104,105] gives "hi".
        assertEquals("hi", TemplateInfo.parseEmojiText("[104,105]"));
        // "😀" is F0 9F 98 80; a group that is no byte list is left out, the text around it stays.
        assertEquals("a\uD83D\uDE00b c", TemplateInfo.parseEmojiText("a[-16,-97,-104,-128]b [x]c"));
        // Unlike the mixed case above, a text that is only a non-byte group comes back unchanged
        // rather than emptied.
        assertEquals("[x]", TemplateInfo.parseEmojiText("[x]"));
    }

    @Test
    public void onlyTheFemaleGuestKeepsHerOwnTemplates() {
        TemplateInfo all = template("a", TemplateInfo.TYPE_ALL_LIVE);
        TemplateInfo mm = template("b", TemplateInfo.TYPE_ONLY_MM);
        List<TemplateInfo> list = Arrays.asList(all, mm);
        // With true, both types pass in their original order; with false, the TYPE_ONLY_MM entry
        // is removed.
        assertEquals(list, TemplateInfo.getFilterTemplateInfo(list, true));
        assertEquals(Arrays.asList(all), TemplateInfo.getFilterTemplateInfo(list, false));
        // A null list gives an empty list rather than null.
        assertEquals(0, TemplateInfo.getFilterTemplateInfo(null, false).size());
    }
}
