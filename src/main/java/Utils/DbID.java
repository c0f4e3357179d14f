/*
 * Anything identified by an integer database id.
 */
package Utils;

public interface DbID
{
	public int getId();
}
