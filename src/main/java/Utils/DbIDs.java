/*
 * Linear lookups that return the first DbID element with a given id, or null when none matches.
 */
package Utils;

import java.util.Collection;

public class DbIDs
{
	@SafeVarargs
	public static <T extends DbID> T findElement(int id,T ...arr)
	{
		for (T dbid : arr)
			if (dbid.getId()==id)
				return dbid;
		return null;
	}
	public static <T extends DbID> T findElement(int id,Collection<T> col)
	{
		for (T dbid : col)
			if (dbid.getId()==id)
				return dbid;
		return null;
	}	
}
