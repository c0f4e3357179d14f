/*
 * Static helpers that convert boxed or textual integer arrays and collections into int arrays or
 * Integer lists, and search an int array; each converter returns an empty result for null input.
 */
package Utils;

import java.util.ArrayList;
import java.util.Collection;

public class Arrays
{
	public static int[] toIntArray(Integer[] values)
	{
		if (values == null)
			return new int[0];
		int[] ret = new int[values.length];
		for (int i = 0; i < values.length; i++)
		{
			// Unboxing throws NullPointerException on a null element.
			ret[i] = values[i];
		}
		return ret;
	}

	public static <T extends Collection<Integer>> int[] toIntArray(T values)
	{
		if (values == null)
			return new int[0];
		int[] ret = new int[values.size()];
		int i = 0;
		for (Integer d : values)
		{
			// The array is sized by size() first, so the count must not change during iteration.
			ret[i++] = d;
		}
		return ret;
	}

	public static <T> int[] toIntArray(T[] values)
	{
		if (values == null)
			return new int[0];
		int[] ret = new int[values.length];
		int i = 0;
		for (T d : values)
		{
			// Each element's toString is parsed, so "12" gives 12, while text that is not an
			// integer throws NumberFormatException.
			ret[i++] = Integer.parseInt(d.toString());
		}
		return ret;
	}

	public static <T> Collection<Integer> toIntCollection(T[] values)
	{
		if (values == null)
			return new ArrayList<Integer>(0);
		ArrayList<Integer> arr = new ArrayList<>(values.length);
		for (T d : values)
		{
			arr.add(Integer.parseInt(d.toString()));
		}
		return arr;
	}

    public static boolean contains(int[] values,int key)
    {
		for (int n : values)
			if (n==key)
				return true;
		return false;
	}
}
