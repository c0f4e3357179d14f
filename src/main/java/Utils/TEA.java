/*
 * Encrypts and decrypts byte data with a block cipher that works on 8-byte blocks of two 32-bit
 * words, plus hex helpers for showing or storing the results. A four-int key must be set with init
 * first; until then encrypt and decrypt return null. The byte order set by setLittleEndian applies
 * in both directions and must match between them. Messages are padded to a multiple of 8 bytes
 * before encryption.
 */
package Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class TEA {

	public static String bbToHex(ByteBuffer bbByte) // utility to display buffer
	{
		if (bbByte == null) {
			return null;
		}
		// Reads from the start and leaves the position at the limit.
		bbByte.rewind();
		StringBuffer sbHex = new StringBuffer();
		while (bbByte.hasRemaining()) // &= 0xff is used to remove the
										// impact of java byte signed
										// characteristics
		{
			byte c = bbByte.get();
			sbHex.append(String.format("%02X", c & 0xff));
		}
		return sbHex.toString();
	}

	public static ByteBuffer hexToBB(String sHex) {
		if (sHex == null)
			return null;
		// Characters are read in pairs, e.g. "1F" gives high nibble 1 and low nibble 15, the byte
		// 0x1F.
		if ((sHex.length() % 2) == 1)
			return null;

		ByteBuffer bb = ByteBuffer.allocate(sHex.length() / 2);
		byte[] hexs = sHex.getBytes();
		byte c, by;
		for (int i = 0; i < hexs.length; i++) {
			by = 0b0000;
			c = hexs[i];
			if (c >= 'a') {
				by += c - 'a' + 10;
			} else if (c >= 'A') {
				by += c - 'A' + 10;
			} else {
				by += c - '0';
			}
			by = (byte) (by << 4);
			i++;
			c = hexs[i];
			if (c >= 'a') {
				by += c - 'a' + 10;
			} else if (c >= 'A') {
				by += c - 'A' + 10;
			} else {
				by += c - '0';
			}
			bb.put(by);
		}
		bb.rewind();
		return bb;
	}

	IntBuffer key = null;
	int nLoops = 32;
	ByteOrder endian = ByteOrder.BIG_ENDIAN;
	final int DELTA = 0x9e3779b9;

	ByteBuffer setByte64Size(ByteBuffer buf, byte stuf) {

		int limit = buf.limit(), stuffing;
		// E.g. 13 bytes gives stuffing 3 and a 16-byte buffer; a length that is already a multiple
		// of 8 gives 8, and buf is returned as it is.
		stuffing = 8 - buf.limit() % 8;
		if (stuffing != 8) {
			ByteBuffer bufX8;
			bufX8 = ByteBuffer.allocate(limit + stuffing);
			buf.rewind();
			bufX8.put(buf);
			while (stuffing-- > 0) {
				bufX8.put(limit++, stuf);
			}
			return bufX8;
		}

		return buf;
	}

	public ByteBuffer encrypt(byte arrMsg[]) {
		return encrypt(arrMsg, (byte) 0);
	}

	public ByteBuffer encrypt(String s) {
		// Uses the platform default charset.
		return encrypt(s.getBytes());
	}

	public ByteBuffer encrypt(byte arrMsg[], byte stuf) {
		if (key == null)
			return null;

		ByteBuffer message;
		message = ByteBuffer.wrap(arrMsg);

		message = setByte64Size(message, stuf);

		message.order(endian);

		ByteBuffer bbEncrypted;
		bbEncrypted = ByteBuffer.allocate(message.limit());
		bbEncrypted.order(endian);

		int y, z, step, sum;
		message.rewind();
		// Each block is read as two ints y and z in the set byte order, and every round mixes one
		// word into the other with a key word chosen by sum.
		for (int i = 0; i < message.limit() / 8; i++) {
			y = message.getInt();
			z = message.getInt();
			step = nLoops;
			sum = 0;
			while (step-- > 0) {
				y += (((z << 4) ^ (z >>> 5)) + z) ^ (sum + key.get(sum & 3));
				sum += DELTA;
				z += (((y << 4) ^ (y >>> 5)) + y)
						^ (sum + key.get(sum >>> 11 & 3));
			}
			bbEncrypted.putInt(y);
			bbEncrypted.putInt(z);
		}

		return bbEncrypted;
	}

	public ByteBuffer decrypt(byte arrCrypto[]) {
		if (key == null)
			return null;
		if (arrCrypto.length % 8 != 0) {
			System.out.println("length = " + arrCrypto.length);
			return null;
		}
		ByteBuffer bbEncrypted;

		bbEncrypted = ByteBuffer.wrap(arrCrypto);

		return decrypt(bbEncrypted);
	}

	public String decryptString(ByteBuffer bbEncrypted) {

		ByteBuffer bb = decrypt(bbEncrypted);
		// trim removes the zero padding bytes, along with any leading or trailing whitespace of
		// the text.
		return new String(bb.array()).trim();
	}

	public ByteBuffer decrypt(ByteBuffer bbEncrypted) {
		if (key == null)
			return null;

		bbEncrypted.order(endian);
		ByteBuffer bbMessage;
		bbMessage = ByteBuffer.allocate(bbEncrypted.limit());
		bbMessage.order(endian);

		int max = bbEncrypted.limit() / 8;
		bbEncrypted.rewind();

		for (int iloop = 0; iloop < max; iloop++) {
			int c = nLoops;
			int y = bbEncrypted.getInt();
			int z = bbEncrypted.getInt();
			// Starts from the sum the encryption ended on, with int overflow wrapping the same
			// way, and runs the rounds backwards.
			int sum = DELTA * nLoops;
			while (c-- > 0) {
				// + binds tighter than ^, so this is the same expression as in encrypt.
				z -= ((y << 4) ^ (y >>> 5)) + y ^ sum + key.get(sum >>> 11 & 3);
				sum -= DELTA;
				y -= ((z << 4) ^ (z >>> 5)) + z ^ sum + key.get(sum & 3);
			}
			bbMessage.putInt(y);
			bbMessage.putInt(z);
		}
		bbMessage.flip();
		return bbMessage;
	}

	public void setLittleEndian(boolean b)
	{
		endian = (b ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
	}

	public void init(int keyx[], int nLoops) {
		// A key of any other length is ignored, and the previous key stays in use.
		if (keyx.length != 4) {
			return;
		}
		key = IntBuffer.wrap(keyx);
		this.nLoops = nLoops;
	}

}
