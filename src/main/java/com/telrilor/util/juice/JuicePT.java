package com.telrilor.util.juice;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 * JuicePT is a parameter table containing key point indices for each cipher 
 * and crypto algorithm.
 * <p>
 * JuicePT is a class to contain all Juice parameters, both cipher and digest 
 * algorithms. They contain key points, index into key table for the key points, 
 * padding required, and entry initialization.
 */
public final class JuicePT extends Hashtable {

	private static final long serialVersionUID = 5478453210731334978L;

	/**
	 * Constructor for the JuicePT object
     * 
	 * @param pkeys Partial keys containing key table
	 * @exception NoSuchAlgorithmException
	 */
	public JuicePT (JuicePK pkeys) throws NoSuchAlgorithmException {
		init (pkeys);
	}


	/**
	 * Constructor for the JuicePT object
	 * 
	 * @param clsName Name of the JuicePK subclass to instantiate
	 * @exception NoSuchAlgorithmException if the class cannot be loaded or instantiated
	 */
	public JuicePT (String clsName) throws NoSuchAlgorithmException {
		
		try {
			// The class needs a public no-argument constructor; any failure, including a class
			// that is not a JuicePK, becomes NoSuchAlgorithmException carrying the original class
			// and message.
			init ((JuicePK) Class.forName (clsName).newInstance());
		} catch (Exception e) {
			throw new NoSuchAlgorithmException (e.getClass()+": "+e.getMessage());
		}
	}

	
	/**
	 *  Fills the table with the parameters of each supported algorithm
	 *
	 * @param partialKeys Partial keys containing key table
	 * @exception NoSuchAlgorithmException
	 */
	private void init (JuicePK partialKeys) throws NoSuchAlgorithmException {
		// AES entries use row 0, DESede ECB row 1 and DESede CBC row 2.
		int[][] pkArray = JuicePK.PKIX;
		put("AES/ECB/NoPadding",		new JuiceP (JuiceP.ALGTYPE_CIPHER, partialKeys, pkArray[0], 16, true));	
		put("DESede/ECB/NoPadding",		new JuiceP (JuiceP.ALGTYPE_CIPHER, partialKeys, pkArray[1], 8, true));	
		put("DESede/CBC/PKCS5Padding",	new JuiceP (JuiceP.ALGTYPE_CIPHER_CBC, partialKeys, pkArray[2], 8, true));
		// Digests pass a null index and pad 1; JuiceP ignores both for this type.
		put("SHA-1",					new JuiceP (JuiceP.ALGTYPE_MD, partialKeys, null, 1, true));

		put("SHA-256",				new JuiceP (JuiceP.ALGTYPE_MD, partialKeys, null, 1, true));
		
		// Short aliases reuse the rows and padding of their ECB forms, but each is a separate
		// JuiceP object.
		put("AES",					new JuiceP (JuiceP.ALGTYPE_CIPHER, partialKeys, pkArray[0], 16, true));	
		put("DES-EDE3",				new JuiceP (JuiceP.ALGTYPE_CIPHER, partialKeys, pkArray[1], 8, true));	
	}	
}
