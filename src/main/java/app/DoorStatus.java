/*
 * Common view of a door's status that picks its display image and reports cross, fault, version,
 * online and maintenance flags; LENGTH equals the bytes DoorStatusUDP reads per record.
 */
package app;

public abstract class DoorStatus
{
  public static final int LENGTH = 16;
  public static final int GVST_MAINT = 0x08;
  boolean isOnline;

  public abstract String getImage(boolean bRealTime);

  public abstract boolean isCross();

  public abstract boolean isFault();

  public abstract boolean isVersionError();

  public abstract boolean isOnLine();

  public abstract boolean isMaintenance();
}
