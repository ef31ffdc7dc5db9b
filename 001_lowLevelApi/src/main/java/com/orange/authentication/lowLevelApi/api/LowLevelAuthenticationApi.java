package com.orange.authentication.lowLevelApi.api;

/**
 * .Low level authentication API.
 */
public interface LowLevelAuthenticationApi
{
	
	/**
	 * .Return the Client Low Level Authentication API version.
	 * 
	 * @return the low level api version
	 */
	public String getLowLevelApiVersion();
	
	/**
	 * .Register a LowLevelAuthenticationListener to get the Authentication result.
	 * 
	 * @param listener the listener
	 */
	public void addListener( LowLevelAuthenticationListener listener );
	
	/**
	 * .Unregister a LowLevelAuthenticationListener that has been registered previously with addListener.
	 * 
	 * @param listener the listener
	 */
	public void removeListener( LowLevelAuthenticationListener listener );
	
	/**
	 * .Get the current authenticated Identity.
	 * 
	 * @return the current identity
	 */
	public LowLevelAuthenticationIdentity getCurrentIdentity();

	/**
	 * .Retrieve the last stored Identity. 
	 * 
	 * @return the last stored identity
	 */
	public LowLevelAuthenticationIdentity getLastStoredIdentity();
	
	/**
	 * .Retrieve a stored identity.
	 * 
	 * @param login identifies the stored identity to retrieve. Can be an email or a mobile phone number.
	 * @return the stored identity
	 */
	public LowLevelAuthenticationIdentity getStoredIdentity( String login );
	
	/**
	 * .Retrieves the emails/msisdn of stored identities.
	 * 
	 * @return the emails and msisdn
	 */
	public String [] getEmailsOrTelsOfStoredIdentities();
	
	/**
	 * .Sign out the last stored identity and remove it from the store.
	 * 
	 * @return whether the sign-out took place
	 */
	public boolean signOutAndRemoveLastStoredIdentity();
	
	/**
	 * .Remove from the store the identity that has been logged with specified identifier.
	 * 
	 * @param login identify the identity to remove
	 * @return whether the identity has been removed
	 */
	public boolean removeStoredIdentity( String login );
	
	
	/**
	 * .Shutdown all on-going authentication requests
	 * and release the current authentication session.
	 */
	public void shutdownAndReleaseCurrentAuthenticationSession();
	
	/**
	 * .Try to authenticate reusing the last stored identity and asynchronously
	 * return the authentication result to the LowLevelAuthenticationListeners.
	 * 
	 * @param authenticationRequestKey is an identifier to provide in order to know if the request is related to the interested listener.
	 */
	public void authenticateWithLastStoredIdentity( String authenticationRequestKey );
	
	/**
	 * .Try to authenticate reusing a stored identity and asynchronously
	 * return the authentication result to the LowLevelAuthenticationListeners.
	 * 
	 * @param login identifies the stored identity to reuse. Can be an email or a mobile phone number.
	 * @param authenticationRequestKey is an identifier to provide in order to know if the request is related to the interested listener.
	 */
	public void authenticateWithStoredIdentity( String login, String authenticationRequestKey );
	
	
	/**
	 * .Try to authenticate implicitly with mobile data connection and asynchronously
	 * return the authentication result to the LowLevelAuthenticationListeners.
	 * 
	 * @param authenticationRequestKey is an identifier to provide in order to know if the request is related to the interested listener.
	 * @param allowLongTermCookie whether the authentication can be reused in sub-sequent sessions
	 */
	public void authenticateImplicitlyWithMobile( String authenticationRequestKey , boolean allowLongTermCookie);
	
	
	/**
	 * .Try to authenticate implicitly with the live box and asynchronously return the authentication result to the LowLevelAuthenticationListeners.
	 * 
	 * @param authenticationRequestKey is an identifier to provide in order to know if the request is related to the interested listener.
	 * @param allowLongTermCookie whether the authentication can be reused in sub-sequent sessions
	 */
	public void authenticateImplicitlyWithLiveBoxCollective( String authenticationRequestKey , boolean allowLongTermCookie);
	
	/**
	 * .Try to authenticate with an e-mail address 
	 * <br>and asynchronously return the authentication result to the LowLevelAuthenticationListeners.
	 * 
	 * @param authenticationRequestKey is an identifier to provide in order to know if the request is related to the interested listener.
	 * @param allowLongTermCookie whether the authentication can be reused in sub-sequent sessions
	 * @param emailAddress is the user account
	 * @param password is authentication secret to assert the user identity
	 */
	public void authenticateWithEmailAndPassword( String authenticationRequestKey , boolean allowLongTermCookie, String emailAddress, String password);

	/**
	 * .Try to authenticate with a mobile phone number
	 * <br>and asynchronously return the authentication result to the LowLevelAuthenticationListeners.
	 * 
	 * @param authenticationRequestKey is an identifier to provide in order to know if the request is related to the interested listener.
	 * @param allowLongTermCookie whether the authentication can be reused in sub-sequent sessions
	 * @param mobilePhoneNumber is the user account
	 * @param password is authentication secret to assert the user identity
	 */
	public void authenticateWithMsisdnAndPasword( String authenticationRequestKey, boolean allowLongTermCookie, String mobilePhoneNumber, String password);

	/**
	 * Cancel the on-going authentication request identified by the key, which is the
	 * authenticationRequestKey given to one of the authenticate methods. Unlike
	 * shutdownAndReleaseCurrentAuthenticationSession, it targets a single request. A caller that
	 * reuses one key for several requests cannot tell them apart here, so keys should be distinct
	 * per request.
	 */
	public void cancelOngoingAuthenticationRequest( String key);

}
