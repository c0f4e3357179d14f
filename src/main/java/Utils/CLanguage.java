/*
 * Reads a NUL-terminated byte string from a ByteBuffer, starting at its position, and decodes it
 * as Cp1252, falling back to US-ASCII.
 */
package Utils;

import Utils.log.Debug;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class CLanguage
{
	static boolean unsupportedEncodingException = false;

	public static String toString(ByteBuffer bb)
	{
		int len = 0;
		int offset = bb.position();
		// Afterwards the position sits just past the terminator, or at the limit when there is
		// none; the terminator itself is not counted in len.
		while (bb.hasRemaining())
		{
			final byte c = bb.get();
			if (c == 0)
				break;
			len++;
		}
		try
		{
			// bb.array() requires a buffer backed by an accessible array.
			return new String(bb.array(), offset, len, "Cp1252");
		}
		catch (UnsupportedEncodingException ex)
		{
			// peu de chance que ca arrive !
			if (!unsupportedEncodingException)
			{
				// The flag makes the warning log only once per run.
				unsupportedEncodingException = true;
				Debug.log("Font Cp1252 not installed. Risk of malformed characters.");
			}
			try
			{
				return new String(bb.array(), offset, len, "US-ASCII");
			}
			catch (UnsupportedEncodingException ex2)
			{
				return ex.getMessage();
			}
		}
	}
}
