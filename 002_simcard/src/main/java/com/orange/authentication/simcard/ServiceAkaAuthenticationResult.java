/*
 * Carries the outcome of a SIM AKA authentication across a Parcel: RES, CK and IK with OK, an AUTS
 * with SYNCH_FAILURE_EX, or an error code with a message. Each public constructor sets only the
 * fields of its outcome and leaves the rest null. writeToParcel and readFromParcel must keep the
 * same order (error name, message, RES, CK, IK, AUTS). CREATOR rebuilds an instance through the
 * private Parcel constructor.
 */
package com.orange.authentication.simcard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Return type of akaAuthentication()
 */
public class ServiceAkaAuthenticationResult implements Parcelable, AkaAuthenticationResult {

	/**
	 * Error return type
	 */
	public enum Error {
		/**
		 * Success
		 */
		OK,
		/**
		 * A mandatory argument is missing
		 */
		NULL_POINTER_EX,
		/**
		 * An argument has a wrong length
		 */
		ILLEGAL_ARG_EX,
		/**
		 * The SIM card is not ready
		 */
		SIM_NOT_READY_EX,
		/**
		 * The SIM card does not support AKA authentication
		 */
		NO_SUCH_AUTH_EX,
		/**
		 * The SIM card rejected the network's authentication (wrong MAC)
		 */
		USER_AUTH_REJECT_EX,
		/**
		 * The sequence number is out of range, the AUTS is given
		 */
		SYNCH_FAILURE_EX,
		/**
		 * Caller does not have proper permission
		 */
		PERM_DENIED,
		/**
		 * An unexpected internal error occurred
		 */
		INTERNAL_ERR
	}
	/**
	 * Response
	 */
	private byte[] mRes;
	/**
	 * Cipher key
	 */
	private byte[] mCk;
	/**
	 * Integrity key
	 */
	private byte[] mIk;
	/**
	 * Re-synchronisation token
	 */
	private byte[] mAuts;
	/**
	 * Error
	 */
	private Error mError;
	/**
	 * Additional error message
	 */
	private String mErrorMessage;

	/**
	 * Private constructor, special case for Parcelable use
	 * @param in Parcel to unserialize
	 */
	private ServiceAkaAuthenticationResult(Parcel in){
		// A null parcel leaves every field null.
		this.readFromParcel(in);
	}

	/**
	 * Constructor
	 * @param error Error
	 * @param errMsg additional Error Message
	 */
	public ServiceAkaAuthenticationResult(Error error, String errMsg){
		// For the failure codes; all byte arrays stay null.
		mError = error;
		mErrorMessage = errMsg;
	}

	/**
	 * Alternate constructor, for a synchronisation failure
	 * @param auts AUTS
	 */
	public ServiceAkaAuthenticationResult(byte[] auts){
		// RES, CK and IK stay null; only AUTS is set.
		mAuts = auts;
		mError = Error.SYNCH_FAILURE_EX;
	}

	/**
	 * Alternate constructor, for a success
	 * @param res RES
	 * @param ck CK
	 * @param ik IK
	 */
	public ServiceAkaAuthenticationResult(byte[] res, byte[] ck, byte[] ik){
		mRes = res;
		mCk = ck;
		mIk = ik;
		mError = Error.OK;
	}

	/**
	 * No special objects in the parcel
	 * @see android.os.Parcelable#describeContents()
	 */
	public int describeContents(){
		return 0;
	}

	/**
	 * Return error
	 * @return Error
	 */
	public Error getError(){
		return mError;
	}

	/**
	 * Return error message
	 * @return String
	 */
	public String getErrorMessage(){
		return mErrorMessage;
	}

	/**
	 * Return the AUTS of a synchronisation failure
	 * @return byte[]
	 */
	public byte[] getAuts(){
		return mAuts;
	}

	public byte[] getRes(){
		return mRes;
	}

	public byte[] getCk(){
		return mCk;
	}

	public byte[] getIk(){
		return mIk;
	}

	/**
	 * Unserialize this object from the Parcel buffer, in the order writeToParcel wrote it
	 * @param in Parcel to unserialize
	 */
	public void readFromParcel(Parcel in){
		if (in == null)
			return;

		try {
			// Enum.valueOf throws on an unknown name, or on the empty string written for a null
			// error. Reading then stops, leaving mError and every later field null and the rest of
			// the parcel unread.
			mError = Enum.valueOf(Error.class, in.readString());
		}
		catch(Exception e){
			// Leave mError to null
			return;
		}
		// A null message was written as an empty string, so it comes back empty, not null.
		mErrorMessage = in.readString();
		// A null array written by writeByteArray comes back null, so a success keeps AUTS null and
		// a synchronisation failure keeps RES, CK and IK null.
		mRes = in.createByteArray();
		mCk = in.createByteArray();
		mIk = in.createByteArray();
		mAuts = in.createByteArray();
	}

	/**
	 * Serialize this object to the Parcel buffer
	 * @param dest Parcel where to serialize
	 * @param flags Additional serialization flags
	 */
	public void writeToParcel(Parcel dest, int flags) {
		if (dest == null)
			return;

		// The error name must come first, since readFromParcel stops when it cannot map it.
		dest.writeString(mError == null ? "" : mError.name());
		dest.writeString(mErrorMessage == null ? "" : mErrorMessage);
		dest.writeByteArray(mRes);
		dest.writeByteArray(mCk);
		dest.writeByteArray(mIk);
		dest.writeByteArray(mAuts);
	}

	/**
	 * Static creator required by Parcelable
	 * @see android.os.Parcelable
	 */
	public static final Parcelable.Creator<ServiceAkaAuthenticationResult> CREATOR = new Parcelable.Creator<ServiceAkaAuthenticationResult>() {
		public ServiceAkaAuthenticationResult createFromParcel(Parcel in) {
			return new ServiceAkaAuthenticationResult(in);
		}

		public ServiceAkaAuthenticationResult[] newArray(int size) {
			return new ServiceAkaAuthenticationResult[size];
		}
	};

}
