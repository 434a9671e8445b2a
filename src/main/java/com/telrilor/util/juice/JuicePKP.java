package com.telrilor.util.juice;

/**
 * A Juice Partial Key Parameter class holding the table of partial keys.
 */
public class JuicePKP extends JuicePK {
	// partial key bytes (placeholder values)
	protected static final byte[][] PTKYB = new byte[58][4];
	
	/**
	 * Function to return a name
	 * 
	 * @return PKP String of "PKP"
	 */
	public String getName() {
		return "PKP";
	}


	/** 
	 * Get a partial key at a given index
	 * 
	 * @param index The index to get the partial key at
	 * @return PTKYB Byte array of partial key
	 */
	protected byte [] getPartialKey(int index) {
		// Valid indices are 0 to 57; others throw ArrayIndexOutOfBoundsException. The row returned
		// is the table's own array.
		return PTKYB[index];
	}
	
}
