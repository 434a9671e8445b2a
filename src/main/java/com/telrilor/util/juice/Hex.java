package com.telrilor.util.juice;

/**
 * Converts between byte arrays and their hexadecimal string form, two hex digits per byte.
 */
public class Hex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/** 
	 * Returns the bytes as a string of hex digits, two per byte, without separators
	 * 
	 * @param b Byte array to convert
	 * @return String of hex digits
	 */
	public static String toString (byte[] b) {
		StringBuffer s = new StringBuffer (b.length * 2);
		// Bytes are signed, so -1 >> 4 stays -1; the 0x0f mask keeps each digit in 0..15, so -1
		// gives "FF".
		for (int i = 0;  i < b.length;  i++)
			s.append (DIGITS[(b[i] >> 4) & 0x0f]).append (DIGITS[b[i] & 0x0f]);
		return s.toString();
	}


	/** 
	 * Returns the bytes written as hex digits (either case) in a string
	 * 
	 * @param s String of hex digits, two per byte
	 * @return Byte array read from the string
	 */
	public static byte[] fromString (String s) {
		// An odd trailing digit is dropped, and a non-hex pair throws NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0;  i < b.length;  i++)
			b[i] = (byte) Integer.parseInt (s.substring (2 * i, 2 * i + 2), 16);
		return b;
	}


	/** 
	 * Returns the value as exactly eight hex digits, zero-padded
	 * 
	 * @param i int value to convert
	 * @return String of eight hex digits
	 */
	public static String intToString (int i) {
		// Most significant byte first, so 255 gives "000000FF".
		return toString (new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i });
	}
}
