package com.meldetec.ecg.debugging;

/**
 * Stores debug output somewhere invisible to the user (nowhere).  Used when
 * you don't want any debugging output to appear on the user's device.
 *
 */
public class NullDebugger implements Debugger {
	/**
	 * All three methods discard their input, including null strings and exceptions.
	 */
	@Override
	public void print(String output) {
		/* Don't do anything */
	}

	@Override
	public void println(String output) {
		/* Don't do anything */
	}

	@Override
	public void printException(Exception e) {
		/* Don't do anything */
	}	
}
