package com.telrilor.util.juice;

import java.security.NoSuchAlgorithmException;

/** 
 * A Juice Parameter class which contains all contents that is specific to a given crypto algorithm
 */
public class JuiceP {
    /**
     * Expected to be one of the ALGTYPE constants; any other value leaves the key and padding
     * unset.
     */
    private int algType;
    public static final int ALGTYPE_CIPHER = 1;
    public static final int ALGTYPE_CIPHER_CBC = 2;
    public static final int ALGTYPE_MD = 3;

    private int padTo;
    private boolean modeCBC=false;
    private boolean enabled;
    
    /**
     * The array passed in is kept as is and getKeyPtIx returns that same array, so a caller
     * changing it changes this object.
     */
    private int[] keyPtIx;
    private String defaultKey;
    private int keyLength;

    
    /**
     * Constructor for the JuiceP object
     * 
     * @param type Type of algorithm
     * @param ptKeys JuicePK Partial key class
     * @param ix Index into runtime keys stored in JuicePK
     * @param pad_to Int padding size
     * @param status Bool if JUICE is enabled
     * @exception NoSuchAlgorithmException If the default key cannot be built
     */
    protected JuiceP(int type, JuicePK ptKeys, int[] ix, int pad_to, boolean status)  throws  NoSuchAlgorithmException{
    	algType = type;
    	// CBC also sets modeCBC, which setModeCBC can later change without changing algType.
    	if (algType == ALGTYPE_CIPHER_CBC)
    		modeCBC = true;
    	// Only ciphers get a key and padding; for digests the index array and key stay null and
    	// padTo stays 0, so pad_to is ignored.
    	if (algType == ALGTYPE_CIPHER  ||  modeCBC) {
    		setKeyPtIx (ix, ptKeys);
    		padTo = pad_to;
    	}
    	enabled = status; 
    }


	/** 
	 * Gets the algorithm type
	 * 
	 * @return algType Int algorithm type
	 */
    protected int getAlgType() { return algType; }


	/** 
	 * Gets the default key
	 * 
	 * @return defaultKey String hex form of the default key
     */
    protected String getKey()  { return defaultKey; }
    

	/** 
	 * Gets the key length 
	 * 
	 * @return keyLength int of key length
	 */
    protected int getKeyLength() { return keyLength; }
    

	/** 
	 * Gets the key point index
	 *
	 * @return keyPtIx int array of key point index size
	 */
    protected int [] getKeyPtIx() { return keyPtIx; }
    
    
	/** 
	 * Gets the padding required to be equal to a multiple of the block cipher
	 * 
	 * @return pad_to int of padding required for blocks
	 */
    protected int getPadTo() { return padTo; }
    
    
	/** 
	  * Returns if the encryption is a block cipher
	  * 
	  * @return true if the cipher type is ALGTYPE_CIPHER_CBC or ALGTYPE_CIPHER
	  */
    protected boolean isBlockCipher() { 
		// Decided by algType alone, not by the modeCBC flag.
		return (algType == ALGTYPE_CIPHER_CBC)  ||  (algType == ALGTYPE_CIPHER);
	}
    
    
	/** 
	 * Returns if JUICE is enabled 
	 * 
	 * @return enabled true if enabled
	 */
    protected boolean  isEnabled() { return enabled; }
	
    
	/** 
	 * Returns a boolean if it is a message digest class
	 * 	
	 * @return true If algType equals ALGTYPE_MD
	 */
    protected boolean isMessageDigest()  { return  algType == ALGTYPE_MD; }
    
    /** 
     * Returns a boolean if it is in CBC Mode
     * 
     * @return modeCBC True if the algType is ALGTYPE_CIPHER_CBC 
     */
    public boolean isModeCBC() { return modeCBC; }
	
    
	/** 
	 * Returns a boolean if the padding length is > 1
	 * 
	 * @return True if pad length > 1, false if not
	 */
	protected boolean needPadding()  { return padTo > 1; }


	/** 
	 * Sets the default key value given the key string
	 * 
	 * @param key String of the key value
	 */
    private void setKey (String key) { defaultKey = key; }
    
    
	/** 
	 * Sets the key length given a length value
	 * 
	 * @param len int of key length
	 */
    private void setKeyLength (int len) { keyLength = len; }
    
    
	/** 
	 * Sets the key point index and builds the default key from the indexed partial keys
	 * 
	 * @param newKeyPtIx int array of point index keys and length
	 * @param partialKeys Partial keys to set default key for
	 * @exception NoSuchAlgorithmException
	 */
    private void setKeyPtIx (int[] newKeyPtIx, JuicePK partialKeys) throws  NoSuchAlgorithmException {
    	// The default key is the hex strings of the indexed partial keys joined in index order;
    	// keyLength is the character length of that string.
    	StringBuffer	key = new StringBuffer ();
    	
    	keyPtIx = newKeyPtIx;
    	// A null index array throws NullPointerException; an empty one gives an empty key of
    	// length 0.
    	for (int i = 0;  i < keyPtIx.length;  i++)
    		key.append(Hex.toString (partialKeys.getPartialKey (keyPtIx[i])));
    	setKey (key.toString());
    	setKeyLength (key.length());
    } 
    
    
	/** 
	 * Sets the mode 
	 * 
	 * @param newModeCBC true if CBC
	 */
   protected void setModeCBC (boolean newModeCBC) { modeCBC = newModeCBC; }
}
