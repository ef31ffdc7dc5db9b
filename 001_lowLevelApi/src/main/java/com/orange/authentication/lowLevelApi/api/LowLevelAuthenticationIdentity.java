package com.orange.authentication.lowLevelApi.api;

import java.util.HashMap;

/**
 * 	.It provides various elements used by the low level SDK to describe a user identity
 *  These elements are the result of the authentication process.
 *	
 *	The LowLevelAuthenticationIdentity interface may be introspected with a set of <i>is</i>-like methods.
 *	
 */
public interface LowLevelAuthenticationIdentity
{
	/**
	 * .Access the identity type.
	 *  
	 * @return an identity type
	 */
	public String getType();
	
	/**
	 * . Retrieve the authentication identity origin.
	 * 
	 * @return the authenticated identity origin
	 */
	public String getOrigin();
	
	/**
	 * .Access the user name the person has used to identify.
	 * 
	 * @return the given login that has been used to authenticate
	 */
	public String getUserGivenLogin();
	
	/**
	 * .Access the identity name as known from the authenticated identity.
	 * 
	 * @return a display name
	 */
	public String getDisplayName();
	
	/**
	 * .Access the e-mail associated with this identity. The result may be null when the
	 * authentication result did not provide one.
	 */
	public String getEmail();
	
	/**
	 * .Access the user identifier of this identity. The result may be null when the authentication
	 * result did not provide one.
	 */
	public String getUserId();
	
	/**
	 * .Access the commercial segment of this identity. The result may be null when the
	 * authentication result did not provide one.
	 */
	public String getCommercialSegment();
	
	/**
	 * . Access identity associated MSISDN.
	 * 
	 * @return a MSISDN
	 */
	public String getMsisdn();
	
	/**
	 * . Get the value of the authentication cookie.			
	 * 
	 * @return the value of the http cookie
	 */
	public String getCookieValue();
	
	/**
	 * . Get the name of the authentication cookie.
	 * @return the value of the http cookie name
	 */
	public String getCookieName();
	
	/**
	 * . Get the domain attribute of the authentication cookie.
	 * 
	 * @return the value of the http cookie domain
	 */
	public String getCookieDomain();
	
	/**
	 * . Get the path of the authentication cookie.
	 * 
	 * @return the value of the http cookie path
	 */
	public String getCookiePath();
	
	/**
	 * . Is the cookie associated to the authenticated secured?
	 * 
	 * @return true if the authentication cookie is secure
	 */
	public boolean isCookieSecure();
	
	/**
	 * . Get the expiration date of the authentication cookie.
	 * 
	 * @return the value of the http cookie expiration date
	 */
	public String getCookieExpiryDate();
	
	/**
	 * . Retrieve the USS Uri that manage the identity persistence.
	 * 
	 * @return the usso uri
	 */
	public String getUssoUri();
	
	
	/**
	 * . Is the found identity having mobile business type?
	 * 
	 * @return true if the identity is a mobile one
	 */
	public boolean isMobileType();
	
	/**
	 * . Is this identity being mobile-implicit-authenticated?
	 * 
	 * @return true if the session has been authenticated using mobile implicit mechanism
	 */
	public boolean isMobileImplicitAuthenticationOrigin();
	
	/**
	 * . Is this identity being monobal-implicit-authenticated?
	 * 
	 * @return true if the session has been authenticated using monobal implicit mechanism
	 */
	public boolean isMonobalImplicitAuthenticationOrigin();
	
	/**
	 * . Is this identity being live box-authenticated?
	 * 
	 * @return true if the session has been authenticated using collective implicit mechanism
	 */
	public boolean isCollectiveImplicitAuthenticationOrigin();
	
	/**
	 * . Is this identity being login-password-authenticated?
	 * 
	 * @return true if the session has been authenticated using login and password authentication
	 */
	public boolean isLoginPasswordAuthenticationOrigin();
	
	
	
	/**
	 * . Get the names of all available user types.
	 * 
	 * @return the user types	
	 */
	public String [] getAvailableTypes();
	
	/**
	 * . Get the names of all available authentication origins.
	 * 
	 * @return the authentication origins.
	 */
	public String [] getAvailableOrigins();
	
	/**
	 * . Retrieve the raw Wassup fields and their values.
	 * 
	 * @return the key/value set of retrieved Wassup attributes or null when no such data is available
	 */
	public HashMap getRawWassupFields();
	
	/**
	 * . Access the value of a particular Wassup field by its name.
	 * 
	 * @param sparkyFieldName is the identifier of the Wassup field
	 * @return the value of the field or null when - either the field does not exist - either there's no value available for it
	 */
	public String getRawWassupValue( String sparkyFieldName );
	
	/**
	 * . Is this identity ready for memorization ?
	 * @return true if the identity is storable
	 */
	public boolean isStorable();
	
	/**
	 * .Get the hierarchical level of this identity.
	 * 
	 * @return the type of the hierarchical level
	 */
	public String getHierarchicalLevel();
	
	/**
	 * .Get the list of available hierachical levels.
	 * 
	 * @return the hierarchical levels
	 */
	public String [] getAvailableHierarchicalLevel();
	
}
