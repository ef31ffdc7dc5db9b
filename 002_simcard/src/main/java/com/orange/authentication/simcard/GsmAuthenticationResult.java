package com.orange.authentication.simcard;

/**
 * Result of a GSM authentication
 */
public interface GsmAuthenticationResult {

	/**
	 * @return SRES, the signed response
	 */
	public byte[] getSres();

	/**
	 * @return Kc, the cipher key
	 */
	public byte[] getKc();
}
