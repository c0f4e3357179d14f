/*
 * Adapts a web-service door result to DoorStatus, passing its flags through and choosing an image
 * from a nine-entry table per door type.
 */
package app;

import dbm.WsDoorResult;

public class DoorStatusWS extends DoorStatus
{
  final WsDoorResult wdr;

  /**
   * Index of the last table entry, shown for an undefined result.
   */
  static final int IM_STATUS_UNDEFINED = 8;

  static final String DOOR_IMAGES[] =
          {
                  "D_MAINT", "D_OFFLINE", "D_NORMAL", "D_OP", "D_UL", "D_CL", "D_OFFLINE", "D_ULPC", "D"
          };

  static final String APERIO_IMAGES[] =
          {
                  "DA_MAINT", "DA_OFFLINE", "DA_NORMAL", "D_OP", "D_UL", "D_CL", "DA_OFFLINE", "D_ULPC", "D"
          };

  static final String GATE_IMAGES[] =
          {
                  "DG_MAINT", "DG_OFFLINE", "DG_NORMAL", "DG_OP", "DG_UL", "DG_CL", "DG_OFFLINE", "DG_ULPC", "DG"
          };

  /**
   * DOOR, and any type not listed, gets the plain door table.
   */
  static String[] getImages(DoorType type)
  {
    switch (type)
    {
      case APERIO:
        return APERIO_IMAGES;

      case GATE:
        return GATE_IMAGES;

      default:
        return DOOR_IMAGES;
    }
  }

  public DoorStatusWS(WsDoorResult wsDoorResult)
  {
    wdr = wsDoorResult;
  }

  @Override
  public String getImage(boolean bRealTime)
  {
    String[] images = getImages(wdr.getType());
    // Checked in order undefined, maintenance, offline; the first that holds decides the image.
    if (wdr.isUndefined()) return "images/" + images[IM_STATUS_UNDEFINED] + ".gif";
    if (isMaintenance()) return "images/" + images[0] + ".gif";

    if (wdr.isOffline()) return "images/" + images[1] + ".gif";

    // The result's state is used directly as the index, so it must lie within 0..8.
    int numImage = wdr.getState();
    StringBuilder sbImage = new StringBuilder("images/" + images[numImage]);
    if (isCross()) sbImage.append("_X");
    sbImage.append(".gif");
    return sbImage.toString();
  }

  @Override
  public boolean isCross()
  {
    return wdr.isCross();
  }

  @Override
  public boolean isFault()
  {
    return wdr.isFault();
  }

  @Override
  public boolean isVersionError()
  {
    return wdr.isState(WsDoorResult.STATUS_VERSION_ERROR);
  }

  @Override
  public boolean isOnLine()
  {
    return wdr.isOnline();
  }

  @Override
  public boolean isMaintenance()
  {
    return wdr.isState(WsDoorResult.STATUS_MAINTENANCE);
  }

  public boolean isOpen()
  {
    return wdr.isState(WsDoorResult.STATUS_OPENED);
  }
}
