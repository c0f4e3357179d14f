/*
 * Describes a table column by its name and its java.sql.Types code.
 */
package Utils;

public interface DbColumn
{
	String name();
	int getSQLType();
}
