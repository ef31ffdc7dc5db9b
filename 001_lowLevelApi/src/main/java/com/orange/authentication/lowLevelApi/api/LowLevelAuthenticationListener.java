package com.orange.authentication.lowLevelApi.api;

/**
 * .Handle authentication lifecycle.
 * 
 * 
 */
public interface LowLevelAuthenticationListener
{
	

	/**
	 * . Callback triggered to signal a successful authentication.
	 * 			
	 * @param authenticationRequestKey is the corresponding key passed at authentication request
	 * 			
	 */
	public void onAuthenticationSuccess( String authenticationRequestKey );
	
	/**
	 * . Callback triggered to signal a failure during user authentication.
	 * 
	 * @param authenticationRequestKey is the corresponding key passed at authentication request
	 * @param errorCode the reason of the failure
	 */
	public void onAuthenticationFailure( String authenticationRequestKey, String errorCode );

	



}
