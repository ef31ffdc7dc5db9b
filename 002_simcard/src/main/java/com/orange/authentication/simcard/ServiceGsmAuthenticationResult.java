/*
 * Carries the outcome of a SIM GSM authentication across a Parcel: SRES and Kc with OK, or an
 * error code with a message. writeToParcel and readFromParcel must agree on the order: error name,
 * message, SRES, Kc. CREATOR rebuilds an instance through the private Parcel constructor.
 */
package com.orange.authentication.simcard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Return type of gsmAuthentication()
 */
public class ServiceGsmAuthenticationResult implements Parcelable, GsmAuthenticationResult {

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
		 * The SIM card rejected the authentication
		 */
		USER_AUTH_REJECT_EX,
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
	 * Signed response
	 */
	private byte[] mSres;
	/**
	 * Cipher key
	 */
	private byte[] mKc;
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
	private ServiceGsmAuthenticationResult(Parcel in){
		this.readFromParcel(in);
	}

	/**
	 * Constructor
	 * @param error Error
	 * @param errMsg additional Error Message
	 */
	public ServiceGsmAuthenticationResult(Error error, String errMsg){
		// For the failure codes; SRES and Kc stay null.
		mError = error;
		mErrorMessage = errMsg;
	}

	/**
	 * Alternate constructor, for a success
	 * @param sres SRES
	 * @param kc Kc
	 */
	public ServiceGsmAuthenticationResult(byte[] sres, byte[] kc){
		// Success always sets the OK code together with both arrays.
		mSres = sres;
		mKc = kc;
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

	public byte[] getSres(){
		return mSres;
	}

	public byte[] getKc(){
		return mKc;
	}

	/**
	 * Unserialize this object from the Parcel buffer, in the order writeToParcel wrote it
	 * @param in Parcel to unserialize
	 */
	public void readFromParcel(Parcel in){
		if (in == null)
			return;

		try {
			// An unknown or empty name makes valueOf throw; reading stops with mError, the message
			// and both arrays left null.
			mError = Enum.valueOf(Error.class, in.readString());
		}
		catch(Exception e){
			// Leave mError to null
			return;
		}
		// A null message was written as an empty string and returns as one.
		mErrorMessage = in.readString();
		// Null arrays round-trip as null, so a failure read back still has no SRES or Kc.
		mSres = in.createByteArray();
		mKc = in.createByteArray();
	}

	/**
	 * Serialize this object to the Parcel buffer
	 * @param dest Parcel where to serialize
	 * @param flags Additional serialization flags
	 */
	public void writeToParcel(Parcel dest, int flags) {
		if (dest == null)
			return;

		// A null error becomes an empty string, which readFromParcel cannot map.
		dest.writeString(mError == null ? "" : mError.name());
		dest.writeString(mErrorMessage == null ? "" : mErrorMessage);
		dest.writeByteArray(mSres);
		dest.writeByteArray(mKc);
	}

	/**
	 * Static creator required by Parcelable
	 * @see android.os.Parcelable
	 */
	public static final Parcelable.Creator<ServiceGsmAuthenticationResult> CREATOR = new Parcelable.Creator<ServiceGsmAuthenticationResult>() {
		public ServiceGsmAuthenticationResult createFromParcel(Parcel in) {
			return new ServiceGsmAuthenticationResult(in);
		}

		public ServiceGsmAuthenticationResult[] newArray(int size) {
			return new ServiceGsmAuthenticationResult[size];
		}
	};

}
