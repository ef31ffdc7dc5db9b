/*
 * Holds the settings an authentication run reads: platform name, service ID, mobile country
 * operator, long-term cookie flag and a list of extra parameter names. Most setters store their
 * value as given; the platform setter maps any name onto one of nine constants, and the
 * extra-parameter list is created lazily and skips duplicates and names AuthenticationRequest
 * already knows.
 */
package com.orange.authentication.lowLevelApi.impl;

import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationConfiguration;

import java.util.ArrayList;

public class LowLevelAuthenticationConfigurationImpl implements LowLevelAuthenticationConfiguration
{
	/**
	 * getAvailablePlatforms hands out this single static array in this order, so a caller writing
	 * into it changes what every instance reports.
	 */
	private static final String [] availablePlatforms = new String [] { LowLevelAuthenticationConfiguration.PROD_FREE_ROAMING ,
																		LowLevelAuthenticationConfiguration.PROD_FR,
																		LowLevelAuthenticationConfiguration.PROD_COM,
																		LowLevelAuthenticationConfiguration.PREPROD_FR,
																		LowLevelAuthenticationConfiguration.PREPROD_COM,
																		LowLevelAuthenticationConfiguration.INTEG_FR,
																		LowLevelAuthenticationConfiguration.INTEG_COM,
																		LowLevelAuthenticationConfiguration.PROD_FREE_NATIONAL_COM,
																		LowLevelAuthenticationConfiguration.PROD_FREE_NATIONAL_FR
																	};
	
	/**
	 * Never null after construction, because the constructor and setAuthenticationPlatform only
	 * ever store one of the constants.
	 */
	private String authenticationPlatform;
	
	/**
	 * Defaults last until the matching setter runs; setServiceId and setMobileCountryOperator
	 * accept any value, null included.
	 */
	private String serviceId = "SDKAPI";
	
	private String mobileCountryOperator = "OFR";
	
	/**
	 * Null until the first addExtraAuthenticationParameter call and null again after
	 * removeAllExtraAuthenticationParameter, so readers must handle null as well as an empty list.
	 */
	private ArrayList extraAuthenticationParameters;
	
	private boolean allowLongTermCookie = true;
	
	public LowLevelAuthenticationConfigurationImpl()
	{
		authenticationPlatform = LowLevelAuthenticationConfiguration.PROD_FR;
		extraAuthenticationParameters = null;
	}

	public void setAuthenticationPlatform(String name)
	{
		// Resetting first makes any unmatched name fall back to PROD_FR; matching ignores case and
		// stores the constant, so "integ_com" becomes INTEG_COM. A null name throws
		// NullPointerException at the first equalsIgnoreCase.
		authenticationPlatform = LowLevelAuthenticationConfiguration.PROD_FR;
		
		if( name.equalsIgnoreCase( LowLevelAuthenticationConfiguration.PROD_FR ) )
			authenticationPlatform = LowLevelAuthenticationConfiguration.PROD_FR;
		else if( name.equalsIgnoreCase( LowLevelAuthenticationConfiguration.PROD_FREE_ROAMING ) )
			authenticationPlatform = LowLevelAuthenticationConfiguration.PROD_FREE_ROAMING;
		else if( name.equalsIgnoreCase( LowLevelAuthenticationConfiguration.PROD_COM ) )
			authenticationPlatform = LowLevelAuthenticationConfiguration.PROD_COM;
		else if( name.equalsIgnoreCase( LowLevelAuthenticationConfiguration.PREPROD_FR ) )
			authenticationPlatform = LowLevelAuthenticationConfiguration.PREPROD_FR;
		else if( name.equalsIgnoreCase( LowLevelAuthenticationConfiguration.PREPROD_COM ) )
			authenticationPlatform = LowLevelAuthenticationConfiguration.PREPROD_COM;
		else if( name.equalsIgnoreCase( LowLevelAuthenticationConfiguration.INTEG_FR ) )
			authenticationPlatform = LowLevelAuthenticationConfiguration.INTEG_FR;
		else if( name.equalsIgnoreCase( LowLevelAuthenticationConfiguration.INTEG_COM ) )
			authenticationPlatform = LowLevelAuthenticationConfiguration.INTEG_COM;
		else if( name.equalsIgnoreCase( LowLevelAuthenticationConfiguration.PROD_FREE_NATIONAL_COM ) )
			authenticationPlatform = LowLevelAuthenticationConfiguration.PROD_FREE_NATIONAL_COM;
		else if( name.equalsIgnoreCase( LowLevelAuthenticationConfiguration.PROD_FREE_NATIONAL_FR ) )
			authenticationPlatform = LowLevelAuthenticationConfiguration.PROD_FREE_NATIONAL_FR;
		
	}

	public String getAuthenticationPlatform()
	{
		return authenticationPlatform;
	}

	public String[] getAvailablePlatforms()
	{
		return availablePlatforms;
	}

	public void setServiceId(String serviceId)
	{
		this.serviceId = serviceId;
	}

	public String getServiceId()
	{
		return serviceId;
	}

	public void setMobileCountryOperator(String country)
	{
		mobileCountryOperator = country;
	}

	public String getMobileCountryOperator()
	{
		return mobileCountryOperator;
	}

	public void setAllowLongTermCookie(boolean yes)
	{
		allowLongTermCookie = yes;
	}

	public boolean hasAllowLongTermCookie()
	{
		return allowLongTermCookie;
	}

	public void addExtraAuthenticationParameter(String parameterName)
	{
		// The list is created even when the name is then rejected, so a first call with a skipped
		// name leaves an empty list rather than null.
		if( extraAuthenticationParameters == null )
			extraAuthenticationParameters = new ArrayList(); 
		
		// Repeated names are ignored, keeping entries unique in insertion order.
		if( !extraAuthenticationParameters.contains(parameterName) )
		{
			// Names already in AuthenticationRequest.getInfoParamNames() are skipped silently.
			if( !AuthenticationRequest.getInfoParamNames().contains(parameterName) )
			{
				extraAuthenticationParameters.add( parameterName );
			}
		}
	}

	public void removeAllExtraAuthenticationParameter()
	{
		if( extraAuthenticationParameters != null )
			extraAuthenticationParameters.clear();
		
		// Dropping the list restores the never-added state, so the getter returns null again.
		extraAuthenticationParameters = null;
	}

	public ArrayList getExtraAuthenticationParameters() 
	{
		// Returns the live list, not a copy, so additions made through it skip the duplicate and
		// info-name checks.
		return extraAuthenticationParameters;
	}

}
