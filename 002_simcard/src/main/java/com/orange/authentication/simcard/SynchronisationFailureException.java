/*
 * Checked exception for an out-of-range sequence number; it carries the card's AUTS, which a
 * caller reads through getAuts.
 */
package com.orange.authentication.simcard;

/**
 * The AUTN's sequence number is out of range: the network resynchronises with the AUTS
 */
public class SynchronisationFailureException extends Exception {

	private final byte[] mAuts;

	public SynchronisationFailureException(byte[] auts) {
		mAuts = auts;
	}

	/**
	 * @return AUTS, the re-synchronisation token computed by the SIM card
	 */
	public byte[] getAuts() {
		return mAuts;
	}
}
