/*
 * Checks that two generated protobuf enums map numbers, constants and schema names both ways.
 */
package bellenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// APP-35: the ping commands and report scenes, by number and by their schema names.
public class ProtocolEnumsTest {

    @Test
    public void pingCommandsAndSceneNumbers() {
        assertEquals(FcgiPingComand.PingCommand.Skey_MulDevice_Err, FcgiPingComand.PingCommand.forNumber(203));
        assertEquals("LOGIN_FAILED", FcgiPingComand.PingCommand.forNumber(201).getValueDescriptor().getName());
        // Number 200 goes through the enum's descriptor and back to the constant.
        assertEquals(FcgiPingComand.PingCommand.DO_NOTHING,
                FcgiPingComand.PingCommand.valueOf(FcgiPingComand.PingCommand.getDescriptor().findValueByNumber(200)));
        // No constant has number 202, so forNumber gives null rather than throwing.
        assertNull(FcgiPingComand.PingCommand.forNumber(202));

        assertEquals(MvpImpeachEnum.EnumScene.IMCHAT, MvpImpeachEnum.EnumScene.forNumber(3));
        // WISH must keep number 5.
        assertEquals(5, MvpImpeachEnum.EnumScene.WISH.getNumber());
        assertEquals("POST", MvpImpeachEnum.EnumScene.forNumber(4).getValueDescriptor().getName());
    }
}
