/*
 * Holds a date read from a named request parameter and renders it as a text input followed by a
 * calendar-popup link. getValue and getHtmlInput show an empty value unless a matched date is
 * held.
 */
package Utils.beans;

import Utils.DinecDate;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

public class Date implements Serializable
{
  private DinecDate cal;
  private String name;

  public DinecDate getDate()
  {
    return cal;
  }

  public String getValue()
  {
    if (cal == null || !cal.matched()) return "";

    return cal.toString();
  }

  /**
   * A missing parameter keeps the previous date, a blank one clears it, and an unmatched one is
   * ignored so the previous date stays.
   */
  public void setValue(String qs, HttpServletRequest request)
  {
    name = qs;

    String date = request.getParameter(qs);
    if (date == null) return;
    if (date.trim().length() == 0) cal = null;
    else
    {
      DinecDate x = new DinecDate(date);
      if (x.matched()) cal = x;
    }
  }

  public String getHtmlInput()
  {
	return "<input name='" + name + "' type='text' value='" + getValue() + "' size='8' id='" + name +"' onchange='formatDate(this, true)' >"+
     "<a href=\"javascript:show_calendar(oPopupCalendar, '" + name + "')\"><img src='images/show-calendar.gif' width=16 height=16 border=0 ></a>";
  }
}
