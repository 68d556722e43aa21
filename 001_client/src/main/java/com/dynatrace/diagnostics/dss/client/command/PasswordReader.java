/*
 * Lets Command read a missing password from any source, such as DssMain's console wrapper.
 */
package com.dynatrace.diagnostics.dss.client.command;

/**
 * Abstracts java.io.Console.readPassword.
 *
 */
public interface PasswordReader {

	/**
	 * A null result leaves the command's password unset, so validation fails.
	 */
	public char[] readPassword();
	
}
