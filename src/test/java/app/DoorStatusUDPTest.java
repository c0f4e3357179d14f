/*
 * Tests the door image and the fault flag that DoorStatusUDP derives from a status buffer.
 * status() writes, in little-endian order, an online byte, a state byte, two zero bytes, the du
 * bits, a reader byte, a zero byte, the dbm bits and two zero bytes, which is 16 bytes. Any rest
 * of DoorStatus.LENGTH stays zero. Each assertion sets a few of the bit constants and checks the
 * image name for real-time or non-real-time display.
 */
package app;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * The image that DoorStatusUDP chooses from the status bits of a door.
 */
public class DoorStatusUDPTest {

    static DoorStatusUDP status(DoorType type, int online, int state, int du, int reader0, int dbm) {
        ByteBuffer bb = ByteBuffer.allocate(DoorStatus.LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets: online 0, state 1, du 4, reader0 8, dbm 10.
        bb.put((byte) online).put((byte) state).putShort((short) 0).putInt(du).put((byte) reader0).put((byte) 0).putInt(dbm).putShort((short) 0);
        // Rewinds so that the constructor reads from offset 0.
        bb.rewind();
        return new DoorStatusUDP(type, bb);
    }

    /**
     * ONLINE, CLOSED and UNLOCKED_PC are put into the dbm field; SWITCH, LOCK, TAMPER and TOO_LONG
     * go into du.
     */
    static final int ONLINE = 0x20, CLOSED = 0x01, UNLOCKED_PC = 0x20000;
    static final int SWITCH = 0x01, LOCK = 0x04, TAMPER = 0x08, TOO_LONG = 0x4000;

    @Test
    public void imageFromStatusBits() {
        assertEquals("images/D_NORMAL.gif", status(DoorType.DOOR, 1, 0, 0, 0, ONLINE).getImage(true));
        assertEquals("images/D_OFFLINE.gif", status(DoorType.DOOR, 0, 0, 0, 0, ONLINE).getImage(true));
        // An online byte of 1 alone is not enough: without the ONLINE bit in dbm the door still
        // shows offline.
        assertEquals("images/D_OFFLINE.gif", status(DoorType.DOOR, 1, 0, 0, 0, 0).getImage(true));
        // State 8 gives the maintenance image even though the door is offline.
        assertEquals("images/D_MAINT.gif", status(DoorType.DOOR, 0, 8, 0, 0, 0).getImage(true));
        assertEquals("images/D_OP.gif", status(DoorType.DOOR, 1, 0, SWITCH, 0, ONLINE).getImage(true));
        assertEquals("the door switch counts in real time only", "images/D_NORMAL.gif", status(DoorType.DOOR, 1, 0, SWITCH, 0, ONLINE).getImage(false));
        assertEquals("images/D_OP.gif", status(DoorType.DOOR, 1, 0, TOO_LONG, 0, ONLINE).getImage(false));
        assertEquals("images/D_OP_UL.gif", status(DoorType.DOOR, 1, 0, SWITCH | LOCK, 0, ONLINE | CLOSED).getImage(true));
        assertEquals("images/D_ULPC.gif", status(DoorType.DOOR, 1, 0, 0, 0, ONLINE | UNLOCKED_PC).getImage(true));
        assertEquals("images/D_ULPC_OP.gif", status(DoorType.DOOR, 1, 0, SWITCH, 0, ONLINE | UNLOCKED_PC).getImage(true));
        assertEquals("a reader used but offline crosses the image", "images/DG_NORMAL_X.gif", status(DoorType.GATE, 1, 0, 0, 0x08, ONLINE).getImage(true));
    }

    @Test
    public void fault() {
        assertFalse(status(DoorType.DOOR, 1, 0, 0, 0, ONLINE).isFault());
        assertTrue(status(DoorType.DOOR, 1, 0, TAMPER, 0, ONLINE).isFault());
        // With state 8, the TAMPER bit no longer counts as a fault.
        assertFalse("maintenance hides the faults", status(DoorType.DOOR, 1, 8, TAMPER, 0, ONLINE).isFault());
    }
}
