package com.orange.authentication.simcard;

/**
 * The SIM card does not support this authentication
 */
public class NoSuchAuthenticationException extends Exception {
}
