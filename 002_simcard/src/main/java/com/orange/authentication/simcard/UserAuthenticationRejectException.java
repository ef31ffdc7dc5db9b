package com.orange.authentication.simcard;

/**
 * The SIM card rejected the network's authentication
 */
public class UserAuthenticationRejectException extends Exception {
}
