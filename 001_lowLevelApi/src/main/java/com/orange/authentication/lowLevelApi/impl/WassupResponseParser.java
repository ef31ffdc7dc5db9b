/*
 * Receives the raw XML body of a network response and turns it into an authenticated identity.
 * onResponse hands the body to parseResponse, which runs parseWassupResponse and turns any
 * exception into a failure callback for the same request key. Parsing fills the identity given at
 * construction from ident elements, then merges it with stored identities through the shared
 * authentication object. It then checks mandatory fields and sets the cookie attributes; when an
 * expiry date remains, it stores the identity, and then it reports success. All per-request inputs
 * are fixed in the constructor, so one instance serves one request.
 */
package com.orange.authentication.lowLevelApi.impl;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WassupResponseParser implements
		Response.Listener<String> {
 
	/**
	 * Shared with the caller: it supplies stored identities for merging, removes superseded ones,
	 * stores the new identity and receives the success callback.
	 */
	private LowLevelAuthenticationUsingVolley authentication = null;
	
	private boolean rememberMe;
	private AuthenticationType authContext;
	/**
	 * Passed back with both success and failure notifications so the caller can match them to its
	 * request.
	 */
	private String requestKey;
	private String userGivenLogin;
	private String cookieDomain;
	private LowLevelAuthenticationIdentityImpl identity;
	
	// expiry date = now + 2 months
	private static Date createExpiryDate() {
		// Starts from the current local time; if the target month is shorter, Calendar pins the
		// day to that month's last day.
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.MONTH, 2);
		return  expiry.getTime();
	}
	
	/**
	 * Stores per-request values only; nothing is parsed until onResponse delivers a body.
	 */
	public WassupResponseParser(LowLevelAuthenticationUsingVolley auth,
                                			String requestKey,
                                			AuthenticationType authContext,
                                			String cookieDomain,
                                			boolean rememberMe,
                                			String userGivenLogin,
                                			LowLevelAuthenticationIdentityImpl identity) {
		this.authentication = auth ;
		this.authContext = authContext;
		this.cookieDomain = cookieDomain;
		this.rememberMe = rememberMe;
		this.userGivenLogin = userGivenLogin;
		this.requestKey = requestKey;
		this.identity = identity;
	}
	
	/**
	 * Exceptions, including the checked ones rethrown through sneakyThrow, become a notifyFailure
	 * call carrying the exception message, which may be null.
	 */
	public void parseResponse(String response) {
		try {
			parseWassupResponse(response, authContext, cookieDomain, rememberMe, userGivenLogin, identity);
		} catch (Exception e) {
			new AuthenticationErrorListener(authentication, requestKey)
					.notifyFailure(e.getMessage());
		}
	}


	/**
	 * Mutates the given identity in place. A null body fails, but a null identity returns without
	 * any success or failure callback. Cookie value, expiry and transaction id are gathered in
	 * locals during the scan and validated only after merging.
	 */
	protected void parseWassupResponse(String wassupResponse, AuthenticationType authContext, String cookieDomain,
			boolean rememberMe, String userGivenLogin, LowLevelAuthenticationIdentityImpl identity) {
	
		// 1- parse the response
		// parsing des donnees
		Document doc = null;
		NodeList ilNodeList = null;
		Node iNode = null;
		int i;
		String lval = null;
		String attrname = null;
		String userId = null;
		String recoveryMail = null;
		Date expiryDate = null;

		WassupAttribute wassupAttribute;
		String transactionId = null;
		String cookieValue = null;
		
		try {

			if (null == wassupResponse)
			{
				// if no response data 
				throw new AuthenticationException(wassupResponse);
			}

			if (identity == null) {
				return;
			}

			if (!TextUtils.isEmpty(userGivenLogin)) 
			{
				identity.setUserGivenLogin(userGivenLogin);
			}

			// Reset before parsing so an earlier value does not survive when the response has no
			// spr entry or an unparsable one.
			identity.setSourceCode(0);

			if (authContext != null) {
				identity.setOrigin(authContext.getValue());
			}

            // External general and parameter entities are switched off so the body cannot pull in
            // outside content; a parser that rejects these features is used with its defaults.
            DocumentBuilderFactory bf = DocumentBuilderFactory.newInstance();
            try {
                bf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                bf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
    	    DocumentBuilder builder = bf.newDocumentBuilder();
    	    doc  = builder.parse(new InputSource(new ByteArrayInputStream(wassupResponse.getBytes("utf-8"))));
            Element wassupXML = doc.getDocumentElement();
    	    // Only ident elements under the root are read; each carries its data in name and value
    	    // attributes, and finding none fails the authentication.
    	    ilNodeList = wassupXML.getElementsByTagName("ident");
    	    
    	    
    	    if (ilNodeList.getLength() == 0) {
    	    	throw new AuthenticationException("bad response no item to parse !");	
    	    }
 
    	    // This is a security check !
    	    // we should not relog with a different Id !  
    	    userId = identity.getUserId();    
    	   
    	    // process. 
    	    if (null != ilNodeList) {
				// userId was captured before this loop, so a uid entry is compared with the
				// identity's id from before this parse, not with a value set earlier in the same
				// loop.
				for (i = 0; i < ilNodeList.getLength(); i++) {
					iNode = ilNodeList.item(i);
					if (null!=iNode)
					{
						NamedNodeMap attributes = iNode.getAttributes();
						if (null!=attributes) 
						{
						    attrname = null;
	
							if (attributes.getNamedItem("name")!=null)
							{
								attrname = attributes.getNamedItem("name").getNodeValue();
							}
						    lval = null;
							if (attributes.getNamedItem("value")!=null)
							{
								lval = attributes.getNamedItem("value").getNodeValue();
								
								// This marker value becomes an empty string, so later empty checks
								// treat it as absent.
								if (lval.equals("UNAVAILABLE")) {
									lval = "";
								}
								
							}
							
							if(null != attrname)
							{
								wassupAttribute = null;
								boolean isOfTypeWassupAttribute = false;
								try {
									// A name that matches no constant leaves the flag false; the
									// entry then skips the switch and is only stored as a raw
									// field below.
									wassupAttribute = WassupAttribute.valueOf(attrname.toLowerCase());
								    isOfTypeWassupAttribute = true;
								}
								catch(Exception e)
								{
									isOfTypeWassupAttribute = false;
								}
								if (isOfTypeWassupAttribute)
								{
									switch (wassupAttribute) {
								
									case ufn:
										identity.setLoginHint(lval);
										break;
								
									case uln:
										identity.setClientId(lval);
										break;
								
									case uit:
										// An unparsable user type aborts the whole authentication,
										// unlike ucs and spr below, which are only logged.
										try {
											identity.setType(Integer.parseInt(lval));
										} catch (Exception e) {
											throw new AuthenticationException(
													"Invalid user type:"
															+ e.getMessage());
										}
										break;
								
									case uid:
										// Require re-login when the user id differs from the known one
										if ((userId != null) && !userId.equals(lval))
										{
											throw new AuthenticationException(
													"wrong userID:" + wassupResponse);
		
										}
										
										identity.setUserId(lval);
										break;
								
									case uip:
										identity.setHierarchicalLevel(lval);
										break;
								
									case ulo:
										identity.setEmail(lval);
										break;

								
									case msisdn:
										identity.setMsisdn(lval);
										break;
									case dsn:
										identity.setDisplayName(lval);
										break;
									case mco:
										identity.setDeviceId(lval);
										break;
									case lang:
										identity.setSessionId(lval);
										break;
									case cooses: 
										// Kept local and applied as the cookie value only after
										// the mandatory-field check.
										cookieValue = lval;
										break;
									case uidpm:
										identity.setAccessToken(lval);
										break;
									case ucs: // convergence status

										try {
											identity.setTier(Integer.parseInt(lval));
											
										} catch (Exception e) {
											Log.d("WtApiResponse",
													"Parsing error, invalid convergence status:"
															+ e.getMessage());
										}
										break;
									case spr :
										try {
											identity.setSourceCode(Integer.parseInt(lval));
										} catch (Exception e) {
											Log.d("WtApiResponse",
													"Parsing error, invalid spr:"
															+ e.getMessage());
										}
										break;
									case usc:
										identity.setCommercialSegment(lval);
										break;
									case wct:
										transactionId = lval;
										identity.setTransactionId(transactionId);
										break;
									case wvd: // wassup validity date
										try {
											// Expects a fourteen-digit year-to-second timestamp
											// read as GMT; a parse error fails the authentication.
											SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss");
		
											sdf.setTimeZone( TimeZone.getTimeZone("GMT"));
											expiryDate = sdf.parse(lval);
		
										} catch (Exception e) {
											throw new AuthenticationException(
													"Invalid wassup date format:" + e.getMessage());
										}
		
										break;
									case uem:
										// Used only as a fallback email after the loop.
										recoveryMail = lval;
										break;
									case wrt:
										identity.setRequestId(lval);
										break;
									case aol:
										identity.setTicket(lval);
										break;
									case tag:
										identity.setRefreshToken(lval);
										break;
									default:
										break;
									} // switch
								} // validity check
								// every field of the response is also stored
								// as an additional wassup attribute
								identity.putRawWassupField(attrname,lval);
							}
						}
					}
				}
	    	
				// Applies only when the identity still has no email once every entry has been
				// processed.
				if ((null!=recoveryMail)&&(null==identity.getEmail()))
				{
					identity.setEmail(recoveryMail);
				}
				
    		}
    	    
			// 3- store credentials in memory after further processing  
			mergeExistingIdentity(identity);
			// Runs after mergeExistingIdentity, which has already replaced any tag value from the
			// response with the stored identity's refresh token. These lookups run before the
			// mandatory-field check, so the user id may still be empty here.
			handleMergeStatus(identity);
			
			// Runs after merging, so for collective implicit mode its raw values win over the ulo,
			// ufn and uln values parsed above.
			applyRawWassupValues(identity, authContext);
			
	
			// For the three implicit modes, rememberMe with a ticket other than 100 replaces any
			// wvd date with now plus two months. Because this comes before findMissingField, such
			// a response passes the wvd check even without a wvd entry.
			if ((authContext!=null)&&(authContext.isMobileImplicit() || authContext.isMonobalImplicit() || authContext.isCollectiveImplicit()))
			{
				// expiry date is based on rememberMe;
				// ticket is 100 for lowcred results
				if ( rememberMe && ( identity.getTicket() != null && (! identity.getTicket().equalsIgnoreCase("100")) ))
				{
					expiryDate = createExpiryDate();
				}
			}
		
			String missingWassupField = findMissingField(identity, expiryDate, cookieValue, transactionId);
			
			if (null != missingWassupField) {
				throw new AuthenticationException(
						"Mandatory field missing :"
								+ missingWassupField);
			}
			
			// A transaction id of 1 drops the expiry after validation, so the identity is reported
			// as a success but is neither marked storable nor stored.
			if ( transactionId != null && transactionId.equalsIgnoreCase("1"))
			{
				expiryDate = null;
			}
			
			// Only the cookie value, expiry and domain vary; the name, path and secure flag are
			// fixed.
			identity.setCookieValue(cookieValue);
			identity.setCookieExpiryDate(expiryDate);
			identity.setCookieDomain(cookieDomain);
		    identity.setCookieName("wassup");
		    identity.setCookieSecure(false);
		    identity.setCookiePath("/");
		    
		    // cookielifecycle is hosted in identity 
		    if (expiryDate != null)
            {
				identity.setStorable(true);
                authentication.addStoredIdentity(identity);
            }

			// 4- send success notification
			authentication.notifyAuthenticationSuccess(requestKey, identity);
		} catch (Throwable e) {
			// Rethrows any throwable unchanged, checked ones included, so that parseResponse can
			// report it.
			throw sneakyThrow(e);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast makes T erase to Throwable, so the original object propagates as is.
		// The RuntimeException return type lets callers write throw sneakyThrow(e), although the
		// method never returns.
		throw (T) thrown;
	}
	
	/**
	 * Only in collective implicit mode, it replaces email, login hint and client id with the raw
	 * pulo, pufn and puln fields when those are non-empty; otherwise the identity is left as is.
	 */
	private void applyRawWassupValues(
			LowLevelAuthenticationIdentityImpl identity, AuthenticationType authContext) {

		if((authContext != null) && authContext.isCollectiveImplicit())
		{
			// get email address
			String email = identity.getRawWassupValue("pulo");
			
			if(null != email && 0 < email.length())
			{
				identity.setEmail(email);
			}

			// get loginHint
			String loginHint = identity.getRawWassupValue("pufn");
			
			if(null != loginHint && 0 < loginHint.length())
			{
				identity.setLoginHint(loginHint);
			}

			// get clientId
			String clientId = identity.getRawWassupValue("puln");
			
			if(null != clientId && 0 < clientId.length())
			{
				identity.setClientId(clientId);
			}
		}
	}

	
	/**
	 * Each check overwrites the result, so when several fields are missing only the last failing
	 * one is reported: with both aol and wct missing, the result is wct. A composite user type is
	 * reported as uit, and null means every check passed.
	 */
	private String findMissingField(
			LowLevelAuthenticationIdentityImpl identity, Date expiryDate, 
			String cookieValue, String wt) {

		String missingWassupField = null;

        if(TextUtils.isEmpty(identity.getTicket()))
        {
            missingWassupField = "aol";
        }

		if ( TextUtils.isEmpty(identity.getUserId()))
		{
			missingWassupField = "uid";
		}
		
		if ( identity.isCompositeType() ) {
			missingWassupField = "uit";
		}
		

		if (null == expiryDate) {
			missingWassupField = "wvd";
		}

		if (TextUtils.isEmpty(cookieValue))
		{
			missingWassupField = "cooses";
		}
		
		if (TextUtils.isEmpty(wt))
		{
			missingWassupField = "wct";
		}

		return missingWassupField;
	}
	
	/**
	 * Looks up the stored identity by the new user id and, if one is found, copies its refresh
	 * token over, whatever that token is.
	 */
	private void mergeExistingIdentity(
			LowLevelAuthenticationIdentityImpl identity) {
		// keep the refresh token of the stored identity
		LowLevelAuthenticationIdentityImpl existingIdentity = this.authentication
				.getStoredIdentityByUserId(identity.getUserId());
		if (existingIdentity != null) {
			identity.setRefreshToken(existingIdentity.getRefreshToken());
		}
	}
	
	/**
	 * Ensures a tier exists, defaulting to status 0. Older stored identities are then removed or
	 * copied from only when the stored identity has a status, the new status is non-zero and the
	 * two are not the same StatusCode object.
	 */
	private void handleMergeStatus(LowLevelAuthenticationIdentityImpl identity)
	{
		StatusCode ucs = identity.getTier();
		
		if(ucs == null) // UCS is null
		{
			Log.d("WtApiResponse", "UCS is null => changed to CREATED");
			ucs = new StatusCode(0);
			identity.setTier(ucs.getValue());
		}

		StatusCode storedUcs = null;
		LowLevelAuthenticationIdentityImpl storedIdentity;
		// Statuses 0 and 1 look up the stored identity by user id; any other value uses the user
		// id as a login.
		if((ucs.isValueOne()) || (ucs.isValueZero()))
		{
			storedIdentity = this.authentication
					.getStoredIdentityByUserId(identity.getUserId());
		}
		else
		{
			storedIdentity = this.authentication
					.getStoredIdentityByLogin(identity.getUserId());
		}
		if (storedIdentity != null)
		{
			storedUcs = storedIdentity.getTier();
		}
		
		
		if((storedUcs != null) && !ucs.isValueZero() && (ucs != storedUcs))
		{
			Log.d("WtApiResponse", "Merge status change : old = "
					+ storedUcs + " | new = " + ucs);

			// Check removing of old identity because of merging process
			switch (ucs.getValue()) {
			// Status 2 uses the access token as the user id of an older stored identity and
			// removes that identity if it is a mobile account.
			case 2:
				if(!TextUtils.isEmpty(identity.getAccessToken()))
				{
					LowLevelAuthenticationIdentityImpl oldIdentity = this.authentication
							.getStoredIdentityByUserId(identity.getAccessToken());
					if(oldIdentity != null)
					{
						if(oldIdentity.isMobileAccount())
						{
							this.authentication.removeIdentity(oldIdentity);
							Log.d("WtApiResponse", "Mobile identity ("
									+ identity.getEmail() + ") MERGED with the Internet identity ");
						}											
					}
				}
				break;
				
			// With status 3, a mobile identity drops an older secondary-type identity found by
			// login; otherwise it carries over the refresh token of the identity stored under the
			// same user id.
			case 3:
			    if (identity.isMobileAccount())
			    {
					LowLevelAuthenticationIdentityImpl oldIdentity = this.authentication
							.getStoredIdentityByLogin(identity.getUserId());
					if((oldIdentity!= null) && oldIdentity.isSecondaryType()) {
						this.authentication.removeIdentity(oldIdentity);
						Log.d("WtApiResponse", "the old I+M identity ("
								+ oldIdentity.getEmail() + ") was UNMERGED and deleleted)");
					}
				}
				else
				{
					LowLevelAuthenticationIdentityImpl oldIdentity = this.authentication
							.getStoredIdentityByUserId(identity.getUserId());
					if(oldIdentity!= null)
					{
						identity.setRefreshToken(oldIdentity.getRefreshToken());
					}
				}

				break;
				
			// Status 4: a secondary-type identity stored under the same user id gives its refresh
			// token to the new identity and is then removed.
			case 4:
				LowLevelAuthenticationIdentityImpl oldIdentity = this.authentication
						.getStoredIdentityByUserId(identity.getUserId());
				if((oldIdentity != null) && oldIdentity.isSecondaryType()) {
					identity.setRefreshToken(oldIdentity.getRefreshToken());
					this.authentication.removeIdentity(oldIdentity);
					Log.d("WtApiResponse", "the I+M identity ("
							+ oldIdentity.getEmail() + ") was DOWNGRADED to I)");
				}
				
				break;
				
			case 5:
				// The variable declared in case 4 is in scope for the whole switch, so status 5
				// assigns it and removes a secondary-type identity found by login.
				oldIdentity = this.authentication
				.getStoredIdentityByLogin(identity.getUserId());
				if(oldIdentity!= null && oldIdentity.isSecondaryType()) {
					this.authentication.removeIdentity(oldIdentity);
					Log.d("WtApiResponse", "the I+M identity ("
							+ oldIdentity.getEmail() + ") was DOWNGRADED to M)");
				}
				
				break;

			default:
				Log.d("WtApiResponse", "nothing to merge");
				break;
			}
		}
	} 

	@Override
	public void onResponse(String wassupResponse) {
		parseResponse(wassupResponse);		
	}
}
