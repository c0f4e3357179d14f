/*
 * Decodes a 16-byte door status record from a ByteBuffer and exposes its bits through three views:
 * the door unit word (DUBITS), the door bridge module word (DBMBITS) and one byte per reader
 * (READERBITS). getImage combines maintenance, online and bit flags into an index into the image
 * table chosen by door type, while isCross and isFault summarise reader, alarm and tamper bits.
 * Every answer reads only fields set in the constructor, so an instance is a fixed snapshot of one
 * record.
 */
package app;

import java.nio.ByteBuffer;
import java.util.EnumMap;

public class DoorStatusUDP extends DoorStatus
{
  DoorType doorType;
  final short wId;
  /**
   * State byte of the record; only its GVST_MAINT bit is read here.
   */
  byte m_cState;

  DUBITS DU;
  DBMBITS DBM; //Door Bridge Module
  READERBITS RDR0, RDR1; //readers bits

  /**
   * Door unit word: each accessor tests one bit, except getProduct, which returns bits 22-23 as
   * 0..3.
   */
  class DUBITS
  {
    private final int dubits;

    DUBITS(int dubits)
    {
      this.dubits = dubits;
    }

    public boolean isDoorSwitch()
    {
      return (dubits & 0x00000001) != 0;
    }

    public boolean isPushButton()
    {
      return (dubits & 0x00000002) != 0;
    }

    public boolean isLock()
    {
      return (dubits & 0x00000004) != 0;
    }

    public boolean isDoorTamper()
    {
      return (dubits & 0x00000008) != 0;
    }

    public boolean isPreAlarm()
    {
      return (dubits & 0x00000010) != 0;
    }

    public boolean isLocalAlarm()
    {
      return (dubits & 0x00000020) != 0;
    }

    public boolean isInput1()
    {
      return (dubits & 0x00000040) != 0;
    }

    public boolean isInput2()
    {
      return (dubits & 0x00000080) != 0;
    }

    public boolean isInput3()
    {
      return (dubits & 0x00000100) != 0;
    }

    public boolean isInput4()
    {
      return (dubits & 0x00000200) != 0;
    }

    public boolean isOutput1()
    {
      return (dubits & 0x00000400) != 0;
    }

    public boolean isOutput2()
    {
      return (dubits & 0x00000800) != 0;
    }

    public boolean isOutput3()
    {
      return (dubits & 0x00001000) != 0;
    }

    public boolean isBreakInput()
    {
      return (dubits & 0x00002000) != 0;
    }

    public boolean isTooLong()
    {
      return (dubits & 0x00004000) != 0;
    }

    public boolean isToggle()
    {
      return (dubits & 0x00008000) != 0;
    }

    public boolean isBell()
    {
      return (dubits & 0x00010000) != 0;
    }

    public boolean isAlarmSupply()
    {
      return (dubits & 0x00020000) != 0;
    }

    public boolean isAlarmBattery()
    {
      return (dubits & 0x00040000) != 0;
    }

    public boolean isSasLocked()
    {
      return (dubits & 0x00100000) != 0;
    }

    public boolean isMulticastErr()
    {
      return (dubits & 0x00200000) != 0;
    }

    public byte getProduct()
    {
      // Example: dubits 0x00800000 masks to 0x00800000 and shifts to 2.
      return (byte) ((dubits & 0x00C00000) >> 22);
    }
  }

  /**
   * Door bridge module word: getBurglarBuz returns bits 6-7 and getPlanning bits 21-22, each as
   * 0..3; the other accessors test single bits.
   */
  class DBMBITS
  {
    private final int dbmbits;

    DBMBITS(int dbmbits)
    {
      this.dbmbits = dbmbits;
    }

    public boolean isClosed()
    {
      return (dbmbits & 0x00000001) != 0;
    }

    public boolean isUnlocked()
    {
      return (dbmbits & 0x00000002) != 0;
    }

    public boolean isOut1()
    {
      return (dbmbits & 0x00000004) != 0;
    }

    public boolean isOut2()
    {
      return (dbmbits & 0x00000008) != 0;
    }

    public boolean isOut3()
    {
      return (dbmbits & 0x00000010) != 0;
    }

    public boolean isOnLine()
    {
      return (dbmbits & 0x00000020) != 0;
    }

    public byte getBurglarBuz()
    {
      return (byte) ((dbmbits & 0x000000C0) >> 6);
    }

    public boolean isFreeAccess()
    {
      return (dbmbits & 0x00010000) != 0;
    }

    public boolean isUnlockedPc()
    {
      return (dbmbits & 0x00020000) != 0;
    }

    public boolean isGate()
    {
      return (dbmbits & 0x00040000) != 0;
    }

    public boolean isUnlockedDT()
    {
      return (dbmbits & 0x00080000) != 0;
    }

    public boolean isClosedDT()
    {
      return (dbmbits & 0x00100000) != 0;
    }

    public byte getPlanning()
    {
      // Example: dbmbits 0x00400000 shifts to 2.
      return (byte) ((dbmbits & 0x00600000) >> 21);
    }

    public boolean isVersionErr()
    {
      return (dbmbits & 0x00800000) != 0;
    }

    public boolean isInvalid()
    {
      return (dbmbits & 0x01000000) != 0;
    }
  }

  /**
   * One reader's byte: used, online and tamper bits for keypad and badge, plus an LCD bit.
   */
  class READERBITS
  {
    private final byte readerbits;

    READERBITS(byte readerbits)
    {
      this.readerbits = readerbits;
    }

    public boolean isKeypadUsed()
    {
      return (readerbits & 0x01) != 0;
    }

    public boolean isKeypadOnLine()
    {
      return (readerbits & 0x02) != 0;
    }

    public boolean isKeypadTamper()
    {
      return (readerbits & 0x04) != 0;
    }

    public boolean isBadgeUsed()
    {
      return (readerbits & 0x08) != 0;
    }

    public boolean isBadgeOnLine()
    {
      return (readerbits & 0x10) != 0;
    }

    public boolean isBadgeTamper()
    {
      return (readerbits & 0x20) != 0;
    }

    public boolean isLcd()
    {
      return (readerbits & 0x40) != 0;
    }

    public byte getReaderbits()
    {
      return readerbits;
    }
  }

  //---------------------------------------------------
  static final String tblImageDoor[] =
          {
                  "D_MAINT", "D_OFFLINE",                                                    //0,1
                  "D_NORMAL", "D_OP", "D_UL", "D_OP_UL", "D_CL", "D_OP", "D_UL", "D_OP_UL", //2->9 +1 open, +2 unlocked, +4 closed
                  "D_ULPC", "D_ULPC_OP", "D_ULPC", "D_ULPC_OP", "D_ULPC", "D_ULPC_OP", "D_ULPC", "D_ULPC_OP",             //10->17 same, unlocked by PC
          };
  /**
   * Same indexing as the door table; only entries 0 to 2 use Aperio images.
   */
  static final String tblImageAperio[] =
          {
                  "DA_MAINT", "DA_OFFLINE",                                                    //0,1
                  "DA_NORMAL", "D_OP", "D_UL", "D_OP_UL", "D_CL", "D_OP", "D_UL", "D_OP_UL", //2->9 +1 open, +2 unlocked, +4 closed
                  "D_ULPC", "D_ULPC_OP", "D_ULPC", "D_ULPC_OP", "D_ULPC", "D_ULPC_OP", "D_ULPC", "D_ULPC_OP",  //10->17 same, unlocked by PC
          };
  /**
   * Gate variant with its own image for every index.
   */
  static final String tblImageGate[] =
          {
                  "DG_MAINT", "DG_OFFLINE",                                                    //0,1
                  "DG_NORMAL", "DG_OP", "DG_UL", "DG_OP_UL", "DG_CL", "DG_OP", "DG_UL", "DG_OP_UL", //2->9 +1 open, +2 unlocked, +4 closed
                  "DG_ULPC", "DG_ULPC_OP", "DG_ULPC", "DG_ULPC_OP", "DG_ULPC", "DG_ULPC_OP", "DG_ULPC", "DG_ULPC_OP",  //10->17 same, unlocked by PC
          };

  /**
   * Holds all three DoorType values, so getImage's lookup always finds a table.
   */
  static final EnumMap<DoorType, String[]> mapImage;

  static
  {
    mapImage = new EnumMap<>(DoorType.class);
    mapImage.put(DoorType.DOOR, tblImageDoor);
    mapImage.put(DoorType.GATE, tblImageGate);
    mapImage.put(DoorType.APERIO, tblImageAperio);
  }

  public DoorStatusUDP(DoorType doorType, ByteBuffer bbStatus)
  {
    this.doorType = doorType;

    // Fields are read in record order with the buffer's current byte order, advancing it by 16
    // bytes; the header byte counts as online only when it equals 1.
    isOnline = (bbStatus.get() == 1);
    m_cState = bbStatus.get();
    wId = bbStatus.getShort();
    DU = new DUBITS(bbStatus.getInt());
    RDR0 = new READERBITS(bbStatus.get());
    RDR1 = new READERBITS(bbStatus.get());
    DBM = new DBMBITS(bbStatus.getInt());

    // trailing short is skipped
    bbStatus.getShort();
  }

  @Override
  public String getImage(boolean bRealTime)
  {
    // Maintenance wins over offline, and each ignores every other bit.
    if (isMaintenance()) return "images/" + mapImage.get(doorType)[0] + ".gif";
    if (!isOnLine()) return "images/" + mapImage.get(doorType)[1] + ".gif";

    int nImage = 2;
    // Parsed as (door switch and real time) or too long, so a too-long alarm shows the open image
    // even outside real time.
    if (DU.isDoorSwitch() && bRealTime || DU.isTooLong()) nImage++;
    if (DU.isLock() && bRealTime) nImage += 2;
    // Weights 1, 2, 4 and 8 keep nImage within 2..17, the 18 entries of each table. Example: not
    // real time, too long and closed give 2+1+4 = 7, "D_OP" for a door, and a crossed reader makes
    // images/D_OP_X.gif.
    if (DBM.isClosed() || DU.isSasLocked()) nImage += 4;
    if (DBM.isUnlockedPc()) nImage += 8;

    final StringBuilder sbImage = new StringBuilder("images/" + mapImage.get(doorType)[nImage]);
    if (isCross()) sbImage.append("_X");
    sbImage.append(".gif");
    return sbImage.toString();
  }

  @Override
  public boolean isCross()
  {
    // Crossed when any keypad or badge the reader reports as used is not online.
    return (RDR0.isKeypadUsed() && !RDR0.isKeypadOnLine()) ||
            (RDR0.isBadgeUsed() && !RDR0.isBadgeOnLine()) ||
            (RDR1.isKeypadUsed() && !RDR1.isKeypadOnLine()) ||
            (RDR1.isBadgeUsed() && !RDR1.isBadgeOnLine());
  }

  @Override
  public boolean isFault()
  {
    // In maintenance no alarm or tamper bit counts as a fault.
    if (isMaintenance()) return false;
    return (DU.isDoorTamper()) ||
            (DU.isBreakInput()) ||
            (DU.isTooLong()) ||
            (DU.isAlarmSupply()) ||
            (DU.isAlarmBattery()) ||
            (DU.isMulticastErr()) ||
            (RDR0.isKeypadTamper()) ||
            (RDR0.isBadgeTamper()) ||
            (RDR1.isKeypadTamper()) ||
            (RDR1.isBadgeTamper());
  }

  @Override
  public boolean isVersionError()
  {
    return DBM.isVersionErr();
  }

  @Override
  public boolean isOnLine()
  {
    // Needs both the header byte and the bridge module's online bit.
    return DBM.isOnLine() && isOnline;
  }

  @Override
  public boolean isMaintenance()
  {
    return (m_cState & GVST_MAINT) != 0;
  }
}
