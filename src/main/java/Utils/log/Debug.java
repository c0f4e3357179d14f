/*
 * Static facade over the log4j logger named LOG.STANDARD, fetched once at class load: debug
 * methods log at DEBUG and log methods at INFO.
 */
package Utils.log;

import org.apache.log4j.Logger;

public class Debug
{
  private static Logger logger;

  static
  {
    logger = Logger.getLogger(LOG.STANDARD);
  }

  public Debug()
  {
  }

  public static Logger getLogger()
  {
    return logger;
  }

  public static void debug(String sTrace)
  {
    logger.debug(sTrace);
  }

  /**
   * The exception goes in as the message object, so log4j prints only its text and no stack trace.
   */
  public static void debug(Exception ex)
  {
    logger.debug(ex);
  }

  public static void log(String sTrace)
  {
    logger.info(sTrace);
  }

  public static void log(Exception ex)
  {
    logger.info(ex.getMessage(), ex);
  }

  public static void log(Exception ex, String sTrace)
  {
    logger.info(sTrace, ex);
  }
}
