/*
 * Pattern layout that reports it handles throwables itself, so log4j appenders add no stack trace
 * after each event.
 */
package Utils.log;

import org.apache.log4j.PatternLayout;

public class NoStackPatternLayout extends PatternLayout
{
  public boolean ignoresThrowable()
  {
    return false;
  }
}
