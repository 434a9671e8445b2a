package com.telrilor.util.juice;

/**
 * A Juice Partial Key class: the key point indices of each keyed algorithm into the table of partial keys
 * that a subclass holds.
 */
public abstract class JuicePK {
	// key point indices: row 0 AES/ECB (4 partial keys), row 1 DESede/ECB and row 2 DESede/CBC (6 partial keys each)
	public static final int[][] PKIX = {
		{ 3, 17, 29, 41 },
		{ 5, 11, 23, 37, 44, 52 },
		{ 8, 14, 26, 33, 47, 57 }
	};


	/** 
	 * Get a partial key at a given index
	 * 
	 * @param index The index to get the partial key at
	 * @return Byte array of partial key
	 */
	protected abstract byte [] getPartialKey(int index);
}
