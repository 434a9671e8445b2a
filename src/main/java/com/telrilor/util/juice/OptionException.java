package com.telrilor.util.juice;

/**
 * Checked exception signalling that a command line option is not recognized or is incomplete.
 * @see Exception
 */
public class OptionException extends Exception {

	// code of the option error: 1 unrecognized option, 2 missing file or key name
	private final int code;

	/** 
	 * Constructor for the OptionException object
	 * 
	 * @param s String describing the reason for the exception
	 * @param newCode int code of the option error
	 */
	public OptionException (String s, int newCode) {
		// The message is kept by Exception, and the code is fixed once the object is constructed.
		super(s);
		code = newCode;
	}
}
