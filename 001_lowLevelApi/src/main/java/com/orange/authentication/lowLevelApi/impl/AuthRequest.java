/*
 * Collects everything one authentication request needs, computed once in the constructor from the
 * Android context, the library configuration and the caller's arguments, then exposed read-only
 * through getters. The constructor derives the user-info endpoint from the configured platform and
 * the authentication type. It also builds a user-agent string from application, device and library
 * details. The other values are copied from the arguments or the configuration. getCookieDomain is
 * derived from the stored endpoint, so it relies on the constructor having set that URL first.
 */
package com.orange.authentication.lowLevelApi.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationConfiguration;

import java.util.ArrayList;

public class AuthRequest {
    private String userInfoUrl = null;
    private ArrayList extraParameters = null;
    private String serviceId = null;

    // User-agent
    private String userAgent = null;

    private String mobileCountryOperator = null;
    private boolean reuseExistingSession;
    private boolean allowLongTermCookie = false;

    private String email = null;
    private String password = null;
    private String msisdn = null;

    private AuthenticationType authMode;

    /**
     * Cookie passed in by the caller and returned unchanged by getCookie; this class never builds
     * or reads it.
     */
    private String cookie;

	/**
	 * Returns true only when the named UI class can be loaded; any exception, such as
	 * ClassNotFoundException, yields false. buildUserAgent uses the result to decide whether to
	 * append the HL segment.
	 */
	private static boolean hasAnalyticsRuleClass() {
		boolean bReturn = true;
		try {
			Class.forName("com.orange.authentication.manager.ui.AnalyticsRule");
		} catch (Exception e) {
			bReturn = false;
		}

		return bReturn;
	}

	private static String buildUserAgent(Context context) {

		// Construction du User agent 
		// Format: appName_Android_appVersionName-appVersionCode_phoneMaker_phoneModel_sdkInt_LL-version[_HL-version]
		String appname = context.getApplicationInfo()
				.loadLabel(context.getPackageManager()).toString();
		
        // Underscores separate the user-agent fields, so every component has them replaced by
        // hyphens; an app labelled My_App becomes My-App and cannot shift the positions of later
        // fields.
        appname = appname.replaceAll("_", "-");
		
		String appversion = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appversion = pi.versionName + "-" + pi.versionCode;
		} catch (Exception e) {
			// A failed package lookup gives the version part a fixed placeholder instead of
			// aborting construction.
			appversion = "noversion";
		}

        appversion = appversion.replaceAll("_", "-");

		// operating system
		String osname = "Android";
		String osversion = Integer.toString(Build.VERSION.SDK_INT);

        osversion = osversion.replaceAll("_", "-");

		// Phone
		String phonemaker = Build.MANUFACTURER;
        phonemaker = phonemaker.replaceAll("_", "-");
		String phonemodel = Build.MODEL;
        phonemodel = phonemodel.replaceAll("_", "-");

		// Library version
        String lowlevelprefix = "LL-";
        String lowlevelversion = "Master3.9.6-7";
        lowlevelversion = lowlevelversion.replaceAll("_", "-");

        // Highlevel version
        String highlevelprefix = "HL-";
        String sprintHighlevelversion = "Sprint7.1.0-6";

        sprintHighlevelversion = sprintHighlevelversion.replaceAll("_", "-");

		// Seven underscore-separated fields; the HL segment below adds an eighth only when the UI
		// class is present.
		String result = appname + "_" + osname + "_" + appversion + "_"
				+ phonemaker + "_" + phonemodel + "_" + osversion + "_"
				+ lowlevelprefix + lowlevelversion;


        if (hasAnalyticsRuleClass()) {
            result = result + "_" + highlevelprefix + sprintHighlevelversion;
        }

        Log.d("UserAgent: ", result);

		return result;
	}

	/**
	 * Picks a host from the configured platform string and appends the user-info path. Only the
	 * three PROD platforms switch between https and http according to the mode. The two
	 * free-national platforms always use https, and a platform matching no branch keeps the https
	 * default assigned first.
	 */
	private static String buildUserInfoUrl(AuthenticationType mode,
			LowLevelAuthenticationConfiguration configuration) {

		String baseUrl = "https://login.site-a.example/"; // default PROD FR

		// mobile implicit authentication uses plain http
		boolean useHttps = !mode.isMobileImplicit();

        if (configuration.getAuthenticationPlatform().equals(LowLevelAuthenticationConfiguration.PROD_COM)) {
			if (useHttps) {
				baseUrl = "https://login.site-b.example/";
			} else {
				baseUrl = "http://login.site-b.example/";
			}
		} else if (configuration.getAuthenticationPlatform().equals(LowLevelAuthenticationConfiguration.PROD_FR)) {
			if (useHttps) {
				baseUrl = "https://login.site-a.example/";
			} else {
				baseUrl = "http://login.site-a.example/";
			}
		} else if (configuration.getAuthenticationPlatform().equals(LowLevelAuthenticationConfiguration.PROD_FREE_ROAMING)) {
			if (useHttps) {
				baseUrl = "https://login-f.site-a.example/";
			} else {
				baseUrl = "http://login-f.site-a.example/";
			}
		} else if (configuration.getAuthenticationPlatform().equals(LowLevelAuthenticationConfiguration.PREPROD_COM)) {
			baseUrl = "not_available_in_release_mode";
		} else if (configuration.getAuthenticationPlatform().equals(LowLevelAuthenticationConfiguration.PREPROD_FR)) {
			baseUrl = "not_available_in_release_mode";
		} else if (configuration.getAuthenticationPlatform().equals(LowLevelAuthenticationConfiguration.INTEG_COM)) {
			baseUrl = "not_available_in_release_mode";
		} else if (configuration.getAuthenticationPlatform().equals(LowLevelAuthenticationConfiguration.INTEG_FR)) {
			baseUrl = "not_available_in_release_mode";
		} else if (configuration.getAuthenticationPlatform().equals(LowLevelAuthenticationConfiguration.PROD_FREE_NATIONAL_COM)) {
			baseUrl = "https://login.n.site-b.example/";
		} else if (configuration.getAuthenticationPlatform().equals(LowLevelAuthenticationConfiguration.PROD_FREE_NATIONAL_FR)) {
			baseUrl = "https://login.n.site-a.example/";
		}

		Uri.Builder uriBuilder = Uri.parse(baseUrl)
				.buildUpon();
		// The path is appended as already encoded, so its slashes stay path separators instead of
		// being escaped.
		uriBuilder.appendEncodedPath("WT/userinfo/");

		return uriBuilder.toString();
	}

	
	public ArrayList getExtraParameters()
	{
		return extraParameters;
	}
	
	public String getCookie() {
		return cookie;
	}
	
	/**
	 * The endpoint and user agent are computed eagerly, so every construction queries the package
	 * manager and logs the user agent. All other fields are stored as given or read from the
	 * configuration.
	 */
	public AuthRequest(Context context, LowLevelAuthenticationConfiguration configuration,
			AuthenticationType authType, boolean reuseExistingSession, boolean allowLongTermCookie, String msisdn,
			String email, String password, String cookie) {

		this.userInfoUrl = buildUserInfoUrl(authType, configuration);
		userAgent = buildUserAgent(context);

		serviceId = configuration.getServiceId();

		this.mobileCountryOperator = configuration.getMobileCountryOperator();

		this.reuseExistingSession = reuseExistingSession;

		this.msisdn = msisdn;
		this.email = email;
		this.password = password;

		this.allowLongTermCookie = allowLongTermCookie;

		this.authMode = authType;
		
		this.cookie = cookie;
		
		this.extraParameters = configuration.getExtraAuthenticationParameters();
	}

	/**
	 * Keeps the last two labels of the user-info host with a leading dot: host a.b.c splits into
	 * three labels and gives .b.c, while a two-label host b.c is kept whole and also gives .b.c.
	 */
	public String getCookieDomain() {
		String domain;
		Uri u = Uri.parse(getUserInfoUrl());
		String[] h = u.getHost().split("\\.");

		if (h.length > 2) {
			// keep only the two last terms
			domain = h[h.length - 2] + "." + h[h.length - 1];
		} else {
			domain = u.getHost();
		}
		domain = "." + domain;

		return domain;
	}
	
	
	public String getUserInfoUrl() {
		return userInfoUrl;
	}
	
	public String getUserAgent() {
		return userAgent;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getMobileCountryOperator() {
		return mobileCountryOperator;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public boolean isReuseExistingSession() {
		return reuseExistingSession;
	}

	public boolean hasAllowLongTermCookie() {
		return allowLongTermCookie;
	}

	public AuthenticationType getAuthMode() {
		return authMode;
	}
}
