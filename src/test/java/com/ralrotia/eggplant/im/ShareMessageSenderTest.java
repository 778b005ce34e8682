/*
 * Checks ShareInfo's own byte encoding. A filled ShareInfo comes back with its fields, and bytes
 * that hold another class, or no serialized object at all, give null.
 */
package com.ralrotia.eggplant.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

// The payload of a room shared in a chat: a serialized ShareInfo, and no other class.
public class ShareMessageSenderTest {

    @Test
    public void shareInfoSurvivesTheWire() {
        ShareMessageSender.ShareInfo info = new ShareMessageSender.ShareInfo();
        info.roomId = 7;
        info.userId = 10001;
        info.message = "来看看";
        info.iconUrl1 = "a.png";
        // A round trip through serialize and deserialize only, with no IM message involved.
        ShareMessageSender.ShareInfo back = ShareMessageSender.ShareInfo.deserialize(info.serialize());
        assertEquals(7, back.roomId);
        assertEquals("来看看", back.message);
        assertEquals("a.png", back.iconUrl1);
    }

    @Test
    public void otherClassesAndBrokenBytesAreRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new HashMap<String, String>());
        }
        assertNull(ShareMessageSender.ShareInfo.deserialize(bytes.toByteArray()));
        // JSON text, not a Java serialization stream.
        assertNull(ShareMessageSender.ShareInfo.deserialize("{\"type\":0}".getBytes()));
    }
}
