package com.telrilor.util.juice;

/**
 * Unchecked exception signalling that a method was called when it should not have been.
 * @see RuntimeException
 */
public class InvalidMethodCallException extends RuntimeException {

	/** 
	 * Constructor for the InvalidMethodCallException object
	 */
	public InvalidMethodCallException () {
		// No message is passed, so getMessage() returns null for an exception built this way.
		super();
	}
	
	
	/** 
	 * Constructor for the InvalidMethodCallException object
	 * 
	 * @param s String describing the reason for the exception
	 */
	public InvalidMethodCallException (String s) {
		// Being unchecked, callers need not declare or catch it.
		super(s);
	}
}
