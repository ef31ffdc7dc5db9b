package com.orange.authentication.lowLevelApi.api;

import java.util.ArrayList;

/**
 * .Control low level authentication behaviour with this configuration.
 * 
 */
public interface LowLevelAuthenticationConfiguration
{
	
	/**
	 * . Production authentication platform for FR services.
	 * 
	 * @see #getAvailablePlatforms()
	 */
	public static final String PROD_FR = "PROD_FR";

	
	/**
	 * . Production roaming platform.
	 * 
	 * @see #getAvailablePlatforms()
	 */
	public static final String PROD_FREE_ROAMING = "PROD_FREE_ROAMING";
	
	
	/**
	 * . Production national platform for COM services.
	 * 
	 * @see #getAvailablePlatforms()
	 */
	public static final String PROD_FREE_NATIONAL_COM = "PROD_FREE_NATIONAL_COM";
	
	
	/**
	 * . Production national platform for FR services.
	 * 
	 * @see #getAvailablePlatforms()
	 * 
	 */
	public static final String PROD_FREE_NATIONAL_FR = "PROD_FREE_NATIONAL_FR";
	
	
	/**
	 * . Production platform for COM services.
	 * 
	 * @see #getAvailablePlatforms()
	 */
	public static final String PROD_COM = "PROD_COM";
	
	
	
	/**
	 * . Preproduction authentication platform.
	 * 
	 * @see #getAvailablePlatforms()
	 */
	public static final String PREPROD_FR = "PREPROD_FR";
	
	
	
	/**
	 * . Preproduction platform for COM services.
	 * 
	 * @see #getAvailablePlatforms()
	 */
	public static final String PREPROD_COM = "PREPROD_COM";
	
	/**
	 * . Integration authentication platform.
	 * 
	 * @see #getAvailablePlatforms()
	 */
	public static final String INTEG_FR = "INTEG_FR";
	
	
	/**
	 * . Integration platform for COM services.
	 * 
	 * @see #getAvailablePlatforms()
	 */
	public static final String INTEG_COM = "INTEG_COM";
	
	
	
	/**
	 * .Set the service ID instead of default one to let authenticate.
	 * 
	 * @param serviceId is the application ID on the backoffice
	 */
	public void setServiceId( String serviceId );
	
	/**
	 * . Retrieve the current service ID defined to authenticate.
	 * 
	 * @return the application ID on the backoffice
	 */
	public String getServiceId();
	
	/**
	 * .Set the Authentication Platform.
	 * 
	 * @param name is the name of the platform. See available ones with #getAvailablePlatforms()
	 * @see #getAvailablePlatforms()
	 */
	public void setAuthenticationPlatform( String name );
	
	/**
	 * . Retrieve the current Authentication Platform.
	 * 
	 * @return the platform choosed
	 */
	public String getAuthenticationPlatform();
	
	/**
	 * . Return the list of available platform that can be used as authentication platform (PROD_FR is the default)
	 * 
	 * @return an array containing the platforms that can be used as different configuration parameter.
	 */
	public String [] getAvailablePlatforms();

	/**
	 * . Set the mobile country operator. Default is OFR.
	 * 
	 * @param country is the 3 chars value representing the mobile country operator.
	 */
	public void setMobileCountryOperator( String country );
	
	/**
	 * . Retrieve the current mobile country operator.
	 * 
	 * @return a 3 letters country operator code
	 */
	public String getMobileCountryOperator();
	
	/**
	 * . Manages whether the the client authentication can be reused in sub-sequent sessions.
	 * 
	 * @param yes when <code>true</code> the authentication can be reused.
	 */
	public void setAllowLongTermCookie( boolean yes );
	
	/**
	 * . Is client authentication reusable for sub-sequent sessions?
	 * <br>By default, the authentication is remembered.
	 * 
	 * @return true or false
	 */
	public boolean hasAllowLongTermCookie();

	
	/**
	 * . Add a parameter that will be passed to USS at the authentication time.
	 * 
	 * @param parameterName
	 * @see  #getExtraAuthenticationParameters()
	 * @see #removeAllExtraAuthenticationParameter()
	 */
	public void addExtraAuthenticationParameter( String parameterName );
	
	/**
	 * . Remove all extra authentication parameters that were added before. 
	 */
	public void removeAllExtraAuthenticationParameter();
	
	
	/**
	 * . Retrieve the list of extra parameters that will be passed to USS.
	 * 
	 * @return a list of extra parameters to be passed.
	 */
	public ArrayList getExtraAuthenticationParameters();
	
}
