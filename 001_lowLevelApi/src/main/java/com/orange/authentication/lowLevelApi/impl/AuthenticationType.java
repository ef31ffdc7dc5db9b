/*
 * Turns an authentication mode string into one of four known modes or "unknown", and offers
 * case-insensitive tests for each mode. The constructor first stores the raw value and then runs
 * the four is* tests on it. If none of them matches, the value is replaced with "unknown".
 * AuthenticationRequest chooses its parameters from these tests rather than from getValue.
 */
package com.orange.authentication.lowLevelApi.impl;

import java.io.Serializable;

/**
 * Internal model to hold the authentication type.
 */
@SuppressWarnings("serial")
public class AuthenticationType implements Serializable {
    // Authentication values.
    protected static String mobileImplicitValue     = "mobile_implicit";
    /**
     * These constants are protected so that LowLevelAuthenticationUsingVolley, in the same
     * package, can pass them to the constructor, for example loginPasswordValue for
     * stored-identity logins.
     */
    protected static String monobalImplicitValue    = "monobal_implicit";
    protected static String collectiveImplicitValue = "collective_implicit";
    protected static String loginPasswordValue      = "login_password";
    private static String unknownValue              = "unknown";
    private static final String[] values = {mobileImplicitValue, monobalImplicitValue, collectiveImplicitValue, loginPasswordValue, unknownValue };

    private String value;

    public AuthenticationType(final String value) {
        // A known mode keeps its original casing, so "LOGIN_PASSWORD" stays upper case in
        // getValue. Null fails all four tests and becomes "unknown".
        this.value = value;
        if ( (!isCollectiveImplicit()) && (!isMobileImplicit()) && (!isMonobalImplicit()) && (!isLoginPassword()) ) {
            this.value = unknownValue;
        }
    }

    protected String getValue(){
        return this.value;
    }

    /**
     * Each is* test ignores case and is false on null. Because the four constants differ, at most
     * one test holds for any value.
     */
    protected boolean isMobileImplicit(){
        boolean isMobileImplicit = false;
        if (mobileImplicitValue.equalsIgnoreCase(this.value)){
            isMobileImplicit = true;
        }
        return isMobileImplicit;
    }

    protected boolean isMonobalImplicit(){
        boolean isMonobalImplicit = false;
        if (monobalImplicitValue.equalsIgnoreCase(this.value)){
            isMonobalImplicit = true;
        }
        return isMonobalImplicit;
    }

    protected boolean isCollectiveImplicit(){
        boolean isCollectiveImplicit = false;
        if (collectiveImplicitValue.equalsIgnoreCase(this.value)){
            isCollectiveImplicit = true;
        }
        return isCollectiveImplicit;
    }

    protected boolean isLoginPassword() {
        boolean isLoginPassword = false;
        if (loginPasswordValue.equalsIgnoreCase(this.value)){
            isLoginPassword = true;
        }
        return isLoginPassword;
    }

    /**
     * Lists the four modes followed by the fallback.
     */
    protected static String[] getValues() {
        return values;
    }

}
