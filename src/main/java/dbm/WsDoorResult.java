/*
 * Models one door's status as read from JSON (unknown properties are ignored), unpacking packed
 * integers into flags. setType splits a type word into the door kind and two flags, setState
 * splits a state word into a 4-bit status code and two flags, and setAlarms wraps an alarm byte in
 * FAULT_BITS. The query methods then compare the stored status code against the STATUS_ constants.
 */
package dbm;

import app.DoorType;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WsDoorResult {

    public static final int STATUS_MAINTENANCE = 0;
    public static final int STATUS_OFFLINE = 1;
    public static final int STATUS_NORMAL = 2;
    public static final int STATUS_OPENED = 3;
    public static final int STATUS_LOCK_ON = 4;
    public static final int STATUS_PROHIBITED = 5;
    public static final int STATUS_VERSION_ERROR = 6;
    public static final int STATUS_UNLOCKED = 7;
    public static final int STATUS_INACCESSIBLE = 15;

    /**
     * Holds only the low 8 bits of the alarm word, because the constructor casts to byte; isOK is
     * true only when all 8 bits are clear, including bits 5 to 7, which have no accessor here.
     */
    public class FAULT_BITS {
        private final byte bits;

        FAULT_BITS(int alarms) {
            bits = (byte) alarms;
        }

        public boolean isOK() {
            return bits == 0;
        }

        public boolean isPreAlarm() {
            return (bits & 1) != 0;
        }

        public boolean isOpeningTooLong() {
            return (bits & 2) != 0;
        }

        public boolean isLocalAlarmOutput() {
            return (bits & 4) != 0;
        }

        public boolean isTamperOpen() {
            return (bits & 8) != 0;
        }

        public boolean isSupplyFailure() {
            return (bits & 16) != 0;
        }
    }

    private int id;
    private int sn;
    private String name;
    private int ctrlId;

    private DoorType doorType = DoorType.DOOR;

    private int state;
    /**
     * Stays null until setAlarms is called, so getFaults can return null.
     */
    private FAULT_BITS faults;
    private boolean cross;
    private boolean alarm;
    private boolean ip;
    private boolean writeAllowed;

    public WsDoorResult () {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCtrlId() {
        return ctrlId;
    }

    public void setCtrlId(int ctrlId) {
        this.ctrlId = ctrlId;
    }

    public DoorType getType() {
        return doorType;
    }

    /**
     * The low two bits pick the kind: 0x02 gives GATE, 0x03 gives APERIO, and 0x00 or 0x01 give
     * DOOR. For example, 0x92 yields GATE with ip and writeAllowed both true.
     */
    public void setType(int type) {
        switch (type & 0x03) {
            case 0x02: doorType = DoorType.GATE; break;
            case 0x03: doorType = DoorType.APERIO; break;
            default: doorType = DoorType.DOOR;
        }
        ip = (type & 0x10) != 0;
        writeAllowed = (type & 0x80) != 0;
    }

    public int getState() {
        return state;
    }

    /**
     * For example, 0xC3 stores state 3 (STATUS_OPENED) and sets both cross and alarm, so isState
     * and the other checks see only the masked code.
     */
    public void setState(int state) {
        this.state = state & 0x0F;
        cross = (state & 0x40) != 0;
        alarm = (state & 0x80) != 0;
    }

    public void setAlarms(int alarms) {
        faults = new FAULT_BITS(alarms);
    }

    public boolean isState(int status) {
        return this.state == status;
    }

    /**
     * A door is online unless it is offline, has a version error, or has a code from 8 to 15,
     * which includes STATUS_INACCESSIBLE.
     */
    public boolean isOnline() {
        return !isOffline() && !isUndefined();
    }

    public boolean isOffline() {
        return state == STATUS_OFFLINE || state == STATUS_VERSION_ERROR;
    }

    public boolean isUndefined() {
        return state > STATUS_UNLOCKED;
    }

    public boolean isCross() {
        return cross;
    }

    /**
     * Reports the 0x80 flag from setState, not anything in the FAULT_BITS alarm byte.
     */
    public boolean isFault() {
        return alarm;
    }

    public boolean isUnlocked() {
        return state == STATUS_UNLOCKED;
    }

    public boolean isForbidden() {
        return state == STATUS_PROHIBITED;
    }

    public boolean isAllowed() {
        return state == STATUS_LOCK_ON;
    }

    public FAULT_BITS getFaults() {
        return faults;
    }
}
