package com.orange.authentication.simcard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Return type of getSimCardType()
 */
public class ServiceSimCardType implements Parcelable {
	
	/**
	 * Error return type 
	 */
	public enum Error {
		/**
		 * Success
		 */
		OK,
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
	 * SIM card type
	 */
	private SimCardAuthenticationManager.SimCardType mSimCardType;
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
	private ServiceSimCardType(Parcel in){
		// Fields are filled in the same order writeToParcel wrote them.
		this.readFromParcel(in);
	}

	/**
	 * Constructor
	 * @param error Error
	 * @param errMsg additional Error Message
	 */
	public ServiceSimCardType(Error error, String errMsg){
		// This is an error-only result, so the SIM card type stays null.
		mError = error;
		mErrorMessage = errMsg;
	}
	
	/**
	 * Alternate constructor
	 * @param simCardType SimCardType
	 */
    public ServiceSimCardType(SimCardAuthenticationManager.SimCardType simCardType) {
        mSimCardType = simCardType;
        // A result that carries a type is always a success.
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
	 * Return SIM card type
	 * @return SimCardAuthenticationManager.SimCardType
	 */
	public SimCardAuthenticationManager.SimCardType getSimCardType(){
		return mSimCardType;
	}
	
	/**
	 * Unserialize this object from the Parcel buffer
	 * @param in Parcel to unserialize
	 */
	public void readFromParcel(Parcel in){
		if (in == null)
			return;
		
		// The read order must match writeToParcel: error name, message, then type. A null error
		// was written as an empty string, which valueOf rejects, so reading stops with the error,
		// message and type left unset.
		try {
			mError = Enum.valueOf(Error.class, in.readString());
		}
		catch(Exception e){
			// Leave mError to null
			return;
		}
		// A null message is written as an empty string and comes back as that, not as null.
		mErrorMessage = in.readString();
		try {
			// A type written as an empty string fails here and stays null.
			mSimCardType = Enum.valueOf(SimCardAuthenticationManager.SimCardType.class, in.readString());
		}
		catch(Exception e){
			// Leave mSimCardType to null
			return;
		}
	}
	
	/**
	 * Serialize this object to the Parcel buffer
	 * @param dest Parcel where to serialize
	 * @param flags Additional serialization flags
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// Every field is always written, with nulls as empty strings, so the reader always gets
		// three strings in a fixed order.
		if (dest == null)
			return;
		
		// NULL check
		if(mError == null) 
			dest.writeString("");
		else
			dest.writeString(mError.name());
		
		// NULL check
		if(mErrorMessage == null) 
			dest.writeString("");
		else
			dest.writeString(mErrorMessage);
		
		// NULL check
		if(mSimCardType == null) 
			dest.writeString("");
		else
			dest.writeString(mSimCardType.name());
	}
	
	/**
	 * Static creator required by Parcelable
	 * @see android.os.Parcelable
	 */
	public static final Parcelable.Creator<ServiceSimCardType> CREATOR = new Parcelable.Creator<ServiceSimCardType>() {
		public ServiceSimCardType createFromParcel(Parcel in) {
			return new ServiceSimCardType(in);
		}
		
		public ServiceSimCardType[] newArray(int size) {
			return new ServiceSimCardType[size];
		}
	};

}
