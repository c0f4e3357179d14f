/*
 * Holds one request parameter value; isUsed is true once any value, even empty, was set.
 */
package Utils.beans;

import java.io.Serializable;

/**
 * Request parameter. Used once the request carried it.
 */
public class Parameter implements Serializable
{
  private String value;

  public String getValue()
  {
    return value;
  }

  public void setValue(String qs)
  {
    value = qs;
  }

  public boolean isUsed()
  {
    return value != null;
  }
}
