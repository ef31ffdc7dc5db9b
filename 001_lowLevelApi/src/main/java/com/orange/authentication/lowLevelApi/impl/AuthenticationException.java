package com.orange.authentication.lowLevelApi.impl;

/**
 * Use to throw an Exception during authentication
 */
public class AuthenticationException extends Exception {
    /**
     * Carries only a message; there is no cause constructor.
     */
    public AuthenticationException(String message) {
        super(message);
    }
}
