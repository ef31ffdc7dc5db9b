package com.orange.authentication.lowLevelApi.impl;

import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationIdentity;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * The Class LowLevelAuthenticationIdentityImpl.
 */
public class LowLevelAuthenticationIdentityImpl implements LowLevelAuthenticationIdentity, Serializable {
	
	/** The accessToken. */
	private String accessToken;
	
	/** The RefreshToken. */
	private String refreshToken;
	
	/** The hierarchical level. */
	private AccountType hierarchicalLevel=null;
	
	/** The type. */
	private NetworkType type=null;
	
	/** The user given login. */
	private String userGivenLogin=null;
	
	/** The display name. */
	private String displayName=null;
	
	/** The msisdn. */
	private String msisdn=null;
	
	/** The cookie value. */
	private String cookieValue=null;
	
	/** The cookie name. */
	private String cookieName=null;
	
	/** The cookie domain. */
	private String cookieDomain=null;
	
	/** The cookie path. */
	private String cookiePath=null;
	
	/** The cookie secure. */
	private boolean cookieSecure;
	
	/** The cookie expiry date. */
	private String cookieExpiryDate=null;
	
	/** The origin. */
	private AuthenticationType origin=null;
	
	/** The usso uri. */
	private String ussoUri=null;
	
	/** The raw wassup fields. */
	private HashMap rawWassupFields;
	
	/** The storable. */
	private boolean storable;

	/** The user id. */
	private String userId=null;
	
	/** The commercial segment. */
	private String commercialSegment=null;
	
	private String email;
	private String ticket;
	private String transactionId;
	private String requestId;
	private int sourceCode;
	private String loginHint;
	private String clientId;
	private String deviceId;
	private String sessionId;
	/**
	 * This non-transient field is serialized with the identity, like type, origin and
	 * hierarchicalLevel. StatusCode and the other wrapper types must therefore be Serializable, or
	 * writing the identity fails with NotSerializableException.
	 */
	private StatusCode tier;
	private boolean active;
	/**
	 * Stays 0 until setStartTimer is called.
	 */
	private long startTimer;
	
	/**
	 * Instantiates a new low level authentication identity impl.
	 *
	 * @param ussoUri the usso uri
	 */
	public LowLevelAuthenticationIdentityImpl( String ussoUri )
	{
		// Only ussoUri is set here. type, origin and hierarchicalLevel stay null until their
		// setters run. Until then getType, getOrigin, the is...AuthenticationOrigin methods and
		// getHierarchicalLevel throw NullPointerException.
		this.ussoUri = ussoUri;
	}

	/**
	 * Sets the type.
	 *
	 * @param type the new type
	 */
	protected void setType(int type)
	{
		this.type = new NetworkType(type);
	}
	
	/**
	 * Sets the user given login.
	 *
	 * @param userGivenLogin the new user given login
	 */
	protected void setUserGivenLogin( String userGivenLogin )
	{
		this.userGivenLogin = userGivenLogin;
	}

	/**
	 * Sets the display name.
	 *
	 * @param displayName the new display name
	 */
	protected void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	/**
	 * Sets the msisdn.
	 *
	 * @param msisdn the new msisdn
	 */
	protected void setMsisdn(String msisdn)
	{
		this.msisdn = msisdn;
	}

	/**
	 * Sets the cookie value.
	 *
	 * @param cookieValue the new cookie value
	 */
	protected void setCookieValue(String cookieValue)
	{
		this.cookieValue = cookieValue;
	}

	/**
	 * Sets the cookie name.
	 *
	 * @param cookieName the new cookie name
	 */
	protected void setCookieName(String cookieName)
	{
		this.cookieName = cookieName;
	}

	/**
	 * Sets the cookie domain.
	 *
	 * @param cookieDomain the new cookie domain
	 */
	protected void setCookieDomain(String cookieDomain)
	{
		this.cookieDomain = cookieDomain;
	}

	/**
	 * Sets the cookie path.
	 *
	 * @param cookiePath the new cookie path
	 */
	protected void setCookiePath(String cookiePath)
	{
		this.cookiePath = cookiePath;
	}

	/**
	 * Sets the cookie secure flag.
	 *
	 * @param cookieSecure the new cookie secure flag
	 */
	protected void setCookieSecure(boolean cookieSecure) 
	{
		this.cookieSecure = cookieSecure;
	}

	/**
	 * Sets the cookie expiry date.
	 *
	 * @param d the new cookie expiry date
	 */
	protected void setCookieExpiryDate(Date d)
	{
		if (d == null)
		{
			this.cookieExpiryDate = null;
		}
		else
		{
		    // The text follows the JVM default locale and time zone, so the same date can read
		    // differently on another device. A null date clears the value.
		    DateFormat dateformat = DateFormat.getDateTimeInstance();
		    cookieExpiryDate = dateformat.format(d);
		}
	}

	/**
	 * Sets the origin.
	 *
	 * @param originDataValue the new origin
	 */
	protected void setOrigin( String originDataValue )
	{
		this.origin = new AuthenticationType(originDataValue);
	}
	
	/**
	 * Sets the storable.
	 *
	 * @param storable the new storable
	 */
	protected void setStorable(boolean storable)
	{
		this.storable = storable;
	}

	/**
	 * Sets the hierarchical level.
	 *
	 * @param hierarchicalLevelDataValue the new hierarchical level
	 */
	protected void setHierarchicalLevel(String hierarchicalLevelDataValue)
	{
		this.hierarchicalLevel = new AccountType(hierarchicalLevelDataValue);
	}
	
	/**
	 * Sets the user id.
	 *
	 * @param userId the new user id
	 */
	protected void setUserId(String userId)
	{
		this.userId = userId;
	}
	
	/**
	 * Sets the commercial segment.
	 *
	 * @param commercialSegment the new commercial segment
	 */
	protected void setCommercialSegment(String commercialSegment)
	{
		this.commercialSegment = commercialSegment;
	}
	
	public String getCookieDomain()
	{
		return cookieDomain;
	}

	public String getCookieExpiryDate()
	{
		return cookieExpiryDate;
	}

	public String getCookieName()
	{
		return cookieName;
	}

	public String getCookiePath()
	{
		return cookiePath;
	}

	public String getCookieValue()
	{		
		return cookieValue;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getMsisdn()
	{
		return msisdn;
	}
	
	public String getOrigin()
	{
		// Throws NullPointerException when setOrigin was never called.
		return origin.getValue();
	}
	
	public String getType()
	{
		return type.getType();
	}
		
	public String getUserGivenLogin()
	{
		return userGivenLogin;
	}


	public String getUssoUri()
	{
		return ussoUri;
	}

	public boolean isMobileImplicitAuthenticationOrigin()
	{
		return origin.isMobileImplicit();
	}

	public boolean isMonobalImplicitAuthenticationOrigin()
	{
		return origin.isMonobalImplicit();
	}
	
	public boolean isCollectiveImplicitAuthenticationOrigin()
	{
		return origin.isCollectiveImplicit();
	}
	
	public boolean isLoginPasswordAuthenticationOrigin()
	{
		return origin.isLoginPassword();
	}
	
	public boolean isCookieSecure() 
	{
		return cookieSecure;
	}

	public boolean isMobileType()
	{
		// Unlike getType, this returns false instead of throwing when setType was never called.
		boolean mobile = false;
		
		// a merged type counts as mobile only when no login was given
		if( type != null )
		{
			if( type.isMobile() )
				mobile = true;
			else if( type.isMerged() && userGivenLogin==null )
				mobile = true;
		}
		
		return mobile;
	}

	public String[] getAvailableOrigins()
	{
		return AuthenticationType.getValues();
	}

	public String[] getAvailableTypes()
	{
		return NetworkType.getValues();
	}

	public HashMap getRawWassupFields()
	{
		// Null until the first putRawWassupField call. After that it is the live map, not a copy.
		return rawWassupFields;
	}

	public String getRawWassupValue(String sparkyFieldName)
	{
		String value = null;
		
		// A key stored with a null value also yields null, so a null result does not distinguish a
		// missing field from an empty one. The cast holds because putRawWassupField only stores
		// String values.
		if( rawWassupFields != null && rawWassupFields.containsKey(sparkyFieldName) )
		{
			value = (String)rawWassupFields.get( sparkyFieldName );
		}
		
		return value;
	}
	
	public boolean isStorable()
	{
		return storable;
	}
	
	public String getHierarchicalLevel()
	{
		return hierarchicalLevel.getType();
	}

	public String[] getAvailableHierarchicalLevel()
	{
		return AccountType.getTypes();
	}

	public String getUserId() {
		return userId;
	}

	public String getCommercialSegment() {
		return commercialSegment;
	}
	
	/**
	 * .Retrieve the email of this identity.
	 * 
	 * @return the email associated with this identity
	 */
	public String getEmail()
	{
		return email;
	}
	
	protected boolean isMobileAccount() {
		
		// Throws NullPointerException when setType was never called. The same applies to
		// isSecondaryType and isCompositeType.
		return type.isMobile();		
	}
	
	protected boolean isSecondaryType()	{
		return type.isMerged();
	}
	
	protected void setSourceCode(int sourceCode) {
		this.sourceCode = sourceCode;
	}

	protected void setLoginHint(String loginHint) {
		this.loginHint = loginHint;
	}

	protected void setClientId(String clientId) {
		this.clientId = clientId;
	}

	protected void setEmail(String email)
	{
		this.email = email;
	}

	protected void setDeviceId(String deviceId) 
	{
		this.deviceId = deviceId;
	}

	protected void setSessionId(String sessionId) 
	{
		this.sessionId = sessionId;
	}
	
	protected void putRawWassupField(String attributeName, String value)
	{
		// The map is created even when attributeName is null. A call with a null name therefore
		// turns a null getRawWassupFields result into an empty map. Null values are stored as
		// given.
		if( rawWassupFields == null )
			rawWassupFields = new HashMap();
		
		if( attributeName != null )
			rawWassupFields.put( attributeName, value );
	}

	protected void setTicket(String ticketValue) {
		this.ticket = ticketValue;

	}

	protected String getTicket()
	{
		
		return ticket;
	}
	
	protected void setRefreshToken(String refreshTokenValue) {
		this.refreshToken = refreshTokenValue;

	}
	
	protected String getRefreshToken()
	{
		
		return refreshToken;
	}

	protected void setTransactionId(String id) {
		this.transactionId = id;

	}
	
	protected void setAccessToken(String aAccessToken)
	{
		this.accessToken=aAccessToken;
	}
	
	protected String getAccessToken()
	{
		return this.accessToken;
	}

	protected void setRequestId(String id) {
		this.requestId = id;

	}
	
	/**
	 * Reports type.isUnknown(), not isMerged. isSecondaryType covers merged types.
	 */
	protected boolean isCompositeType()	{
		return type.isUnknown();
	}

	protected void setTier(int tierValue) {
		this.tier = new StatusCode(tierValue);

	}

	protected StatusCode getTier()
	{
		return tier;
	}
	
	protected void setActive(boolean activeValue) {
		this.active = activeValue;

	}

	protected boolean isActive()
	{
		return active;
	}
	
	public void setStartTimer()
	{
		// Wall-clock milliseconds since the epoch, so an elapsed time computed from it shifts if
		// the system clock is changed.
		this.startTimer=System.currentTimeMillis();
	}
	
	public long getStartTimer()
	{
		return startTimer;
	}
}
