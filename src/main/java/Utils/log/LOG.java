/*
 * Logger names passed to log4j; Debug uses STANDARD.
 */
package Utils.log;

public class LOG
{
  // log4j standard
  public static String STANDARD = "standard";
  public static String JDBC = "jdbc";

  public LOG()
  {
  }
}
