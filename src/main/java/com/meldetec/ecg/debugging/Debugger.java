/*
 * Receives debug text, line-terminated or not, and exceptions for display.
 */
package com.meldetec.ecg.debugging;

public interface Debugger {
	void print(String text);
	void println(String text);
	void printException(Exception exception);
}
