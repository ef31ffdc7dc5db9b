package com.orange.authentication.simcard;

/**
 * Authentication with the phone's SIM card, through the SIM authentication service.
 */
public interface SimCardAuthenticationManager {

	/**
	 * Kind of SIM card
	 */
	public enum SimCardType {
		/**
		 * The type could not be read
		 */
		ERROR,
		/**
		 * GSM SIM card
		 */
		SIM,
		/**
		 * UMTS USIM card
		 */
		USIM
	}

	/**
	 * Perform AKA authentication on the SIM card
	 * @param rand RAND challenge
	 * @param autn AUTN network authentication token
	 * @return RES, CK and IK
	 */
	public AkaAuthenticationResult akaAuthentication(byte[] rand, byte[] autn)
			throws NullPointerException,
			IllegalArgumentException, SimNotReadyException,
			NoSuchAuthenticationException, UserAuthenticationRejectException,
			SynchronisationFailureException, ServiceFailureException;

	/**
	 * Retrieve SIM card type
	 * @return the SIM card type, ERROR when it can't be read
	 */
	public SimCardType getSimCardType();

	/**
	 * Perform GSM authentication on the SIM card
	 * @param rand RAND challenge
	 * @return SRES and Kc
	 */
	public GsmAuthenticationResult gsmAuthentication(byte[] rand)
			throws NullPointerException,
			IllegalArgumentException, SecurityException,
			SimNotReadyException, UserAuthenticationRejectException,
			ServiceFailureException;
}
