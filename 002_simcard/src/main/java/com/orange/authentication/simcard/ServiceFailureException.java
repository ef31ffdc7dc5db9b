/*
 * Checked exception with a message, for a missing or failing SIM authentication service.
 */
package com.orange.authentication.simcard;

/**
 * The SIM authentication service is missing or failed
 */
public class ServiceFailureException extends Exception {

	public ServiceFailureException(String message) {
		super(message);
	}
}
