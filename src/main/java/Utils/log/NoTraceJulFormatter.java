/*
 * A java.util.logging formatter that turns every record into an empty string.
 */
package Utils.log;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class NoTraceJulFormatter extends Formatter
{
  @Override
  public String format(LogRecord record)
  {
    return "";
  }
}
