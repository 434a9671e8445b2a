package com.telrilor.util.juice;

/**
 * A class to generate a Juice secret key using a specified algorithm. The key may or may not be requested to be stored in a properties file under
 * a specified name.
 */
public class JuiceGen {
    private String algName; // crypto algorithm name
    /**
     * Only the usage text reads this; when no -alg is given, genKey takes the name from Juice's
     * no-argument constructor instead.
     */
    private static final String defaultAlgName = "DES-EDE3";

    private String keyName; 	// name under which the key is to be stored
    private String fn; 		// properties file name on which the key is to be stored

    private boolean keyToBeStored = false;
    /**
     * Zero or a negative count means the loop in genKey runs no times and no key is printed.
     */
    protected int numKeys = 1; 	// number of keys to generate

    /**
     * Returns a String containing the options.
     *     	@return the options describing the program
     */
    public String describeOptions () {
        return
            "Options:\n"+
            "\t-alg\tname\tSet crypto algorithm name (default=" + defaultAlgName + ")\n"+
            "\t-count\tvalue\tSet number of keys to generate (default=1)\n" +
            "\t-fn\t\tname\tSet properties file name\n" +
            "\t-keynm\tname\tSet encryption/decryption key name\n" +
            "\t-store\t\t\tStore generated key in a properties file.\n";
    }

    /**
     * Returns a String containing the usage of the program as well as the options.
     *     	@return the usage and options that describe the program
     */
    public String describeUsage () {
        return
            "Usage:\n"+
            "    java "+getClass().getName()+" [options...]\n"+
            describeOptions();
    }
	
    /**
     * Generate keys using the specified algorithm name (AES/ECB/NoPadding, DESede/ECB/NoPadding, ...).
     *     	@exception Exception wrapping any failure, with the original class and message
     */
    private void genKey () throws Exception {

    	// Obtain a key generator from the specified algorithm.
    	String appKeyName = getKeyName ();
    	String algNm = getAlgName ();
    	String propFn = getFn ();
    	int nKeys = getNumKeys ();
        Juice cWrap = null;

        String appRawKey = null;
        
        try {
            // With no -alg option, the algorithm is whatever name a default Juice reports.
            if (algNm == null) {
            	cWrap = new Juice (); 
            	algNm = cWrap.getName ();
            }
            else {
                // A bare name gets the ECB suffix, e.g. "AES" becomes "AES/ECB/NoPadding"; a name
                // already holding a slash, such as "DESede/CBC/PKCS5Padding", is used as given.
                if ( algNm.indexOf("/")==-1 ) {
            	    algNm += "/ECB/NoPadding";
                }
            }
            cWrap = new Juice (algNm);
    	
            System.out.println ("Generating a new secret key using " + algNm);
        	for (int i = 0; i < nKeys; i++) {
        		// Get the generated key.
        		appRawKey = cWrap.generateKey ();
                    
        		// If store requested, put encrypted key in the properties file
        		if (isKeyToBeStored ()) {
        			// Storing caps the run at one key: after the first pass the loop ends whatever
        			// -count said.
        			nKeys = 1;
                    // This check runs only after a key has been generated, and its OptionException
                    // (code 2) is rewrapped by the catch below.
                    if (propFn == null  ||  appKeyName == null) {
                    	throw new OptionException ("File name and key name must be specified to store a generated key", 2);
                    }
                    cWrap.storeEncryptedKey (appRawKey, appKeyName, propFn);
                    System.out.println ("New secret key=\n"+appRawKey+"\n stored in "+fn+" as "+appKeyName);
        		}
        		else {
                    System.out.println ("New secret key=\n"+appRawKey);
        		}
        	}
    	}
        catch (Exception e) {
            e.printStackTrace ();
            throw new Exception (e.getClass()+": "+e.getMessage());
        }
    }

    /** Name of crypto algorithm.
     * 	@return the algName
     */
    public String getAlgName() {
        return algName;
    }

	/**
	 * @return the properties file name
	 */
	public String getFn() {
		return fn;
	}

	/** The key name associated with the algorithm used
	 * 	@return the keyName
	 */
	public String getKeyName () {
		return keyName;
	}

	/**
	 * @return the number of keys to be generated
	 */
	public int getNumKeys() {
    	return numKeys;
	}

	/**
	 * @return whether program will store an encrypted version of the generated key in a properties file.
	 */
	public boolean isKeyToBeStored() {
		return keyToBeStored;
	}

	/**
	 * Parses the command line options and generates the requested keys.
	 * @param args command line options
	 */
	public static void main(String[] args) {
		JuiceGen juiceGen = new JuiceGen ();
		try {
			// parseOption returns the index of the last argument it used, so adding 1 reaches the
			// next option; for "-alg AES -store" i goes 0, 2, 3.
			int i = 0;
			while (i < args.length)
				i = juiceGen.parseOption(args, i) + 1;
			
			juiceGen.genKey();
			
			System.out.println ("JuiceGen successful");
		} catch (Exception e) {
			System.out.println("\n*** Exception: "+e.getMessage());
			e.printStackTrace(System.out);
		}
	}


	/**
	 *  Process command line options, returning index of the last argument consumed
	 * @param args command line options
	 * @param offset index of the option to process
	 * @throws OptionException if the option is not recognized
	 */
	protected int parseOption (String[] args, int offset) throws OptionException {
    	// Options match ignoring case. An option needing a value with none after it throws
    	// ArrayIndexOutOfBoundsException rather than OptionException.
    	if (args[offset].equalsIgnoreCase("-alg")) {
    		offset++;
    		setAlgName (args[offset]);
    	} else if (args[offset].equalsIgnoreCase("-count")) {
    		offset++;
    		// A non-numeric count throws NumberFormatException.
    		setNumKeys (Integer.parseInt (args[offset]));
    	}
    	else if (args[offset].equalsIgnoreCase("-store")) {
    		setKeyToBeStored (true);
    	}
    	else if (args[offset].equalsIgnoreCase("-fn")) {
    		offset++;
    		setFn (args[offset]);
    	}
    	else if (args[offset].equalsIgnoreCase("-keynm")) {
    		offset++;
    		setKeyName (args[offset]);
    	}
    	else {
    		// Usage goes to standard error before the unrecognized option is reported with code 1.
    		System.err.println(describeUsage());
    		throw new OptionException("Unrecognized option: '"+args[offset]+"'", 1);
    	}
    // This is the value's index for options taking one, or the option's own index for -store.
    return offset;
    }

	/** Name of crypto algorithm.
	 * 	@param newAlgName the algName to set
	 */
	protected void setAlgName(String newAlgName) {
		algName = newAlgName;
	}

	/** Name of properties file.
	 * 	@param newFn the file name to set
	 */
	protected void setFn(String newFn) {
		fn = newFn;
	}
	
	/**
	 * @param newKeyName the key name to set
	 */
	protected void setKeyName(String newKeyName) {
		keyName = newKeyName;
	}

	/**
	 * @param newKeyToBeStored whether the generated key is to be stored
	 */
	protected void setKeyToBeStored(boolean newKeyToBeStored) {
		keyToBeStored = newKeyToBeStored;
	}

	/**
	 * @param newNumKeys the number of keys to generate
	 */
	protected void setNumKeys(int newNumKeys) {
		numKeys = newNumKeys;
	}
}
