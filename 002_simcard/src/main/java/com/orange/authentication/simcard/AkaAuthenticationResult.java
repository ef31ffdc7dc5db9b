package com.orange.authentication.simcard;

/**
 * Result of an AKA authentication
 */
public interface AkaAuthenticationResult {

	/**
	 * @return RES, the response to send to the network
	 */
	public byte[] getRes();

	/**
	 * @return CK, the cipher key
	 */
	public byte[] getCk();

	/**
	 * @return IK, the integrity key
	 */
	public byte[] getIk();
}
