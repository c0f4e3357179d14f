/*
 * Checked exception that carries only a message string.
 */
package Utils;

public class MessageException extends Exception {

	public MessageException(String strMessage) {
		super(strMessage);
	}
}
