/*
 * Reports failures back to the owning LowLevelAuthenticationUsingVolley. Each failure first clears
 * the current identity through shutdownAndReleaseCurrentAuthenticationSession and then notifies
 * the listeners with the request tag and an optional raw text. Volley calls onErrorResponse for
 * network errors, while notifyFailure lets local code report a failure with its own message.
 */
package com.orange.authentication.lowLevelApi.impl;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * This is the class to notify the failure of an authentication.
 *
 */
public class AuthenticationErrorListener implements Response.ErrorListener {
    private LowLevelAuthenticationUsingVolley authentication = null;
    private String requestTag = null;

    /**
     * Replaces the default Volley Error Listener, to ensure authentication listeners
     * will be notified.
     */
    public AuthenticationErrorListener(LowLevelAuthenticationUsingVolley authentication, String requestTag) {
        this.authentication = authentication;
        this.requestTag = requestTag;
    }

    /**
     * The authentication entry points call this when a precondition fails before any request is
     * queued, for example when no stored identity exists or the active network has the wrong type.
     */
    protected void notifyFailure(String rawOutput) {
        authentication.shutdownAndReleaseCurrentAuthenticationSession();
        authentication.notifyAuthenticationFailure(requestTag, rawOutput);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        authentication.shutdownAndReleaseCurrentAuthenticationSession();

        byte[] responseBody = null;
        // The error may carry no HTTP response, and in that case the body stays null.
        if (error.networkResponse != null) {
            responseBody = error.networkResponse.data;
        }

        // An empty body is reported as null, not as an empty string, so listeners only have one
        // "no output" case to test.
        if ( (responseBody != null) && (responseBody.length > 0) ) {
            // The bytes are decoded with the platform default charset.
            String rawOutput = new String(responseBody);
            authentication.notifyAuthenticationFailure(requestTag, rawOutput);
        } else {
            authentication.notifyAuthenticationFailure(requestTag, null);
        }
    }
}
