/*
 * Nullable int for form beans: unset reads as 0, setDefault fills only an unset value, and checked
 * marks the matching radio choice.
 */
package Utils.beans;

import java.io.Serializable;

public class Value implements Serializable
{
  private Integer value;

  public Value()
  {
    value = null;
  }

  public int getValue()
  {
    if (value == null) return 0;
    else return value.intValue();
  }

  /**
   * Unboxes directly, so it throws if neither setter has run.
   */
  public int getDefault()
  {
    return value.intValue();
  }

  public void setValue(int qs)
  {
    value = qs;
  }

  public void setDefault(int qs)
  {
    if (value == null) value = qs;
  }

  public String checked(int which)
  {
    if (value != null && value.intValue() == which) return "checked";
    else return "";
  }
}
