package com.orange.authentication.simcard;

/**
 * The SIM card is not ready
 */
public class SimNotReadyException extends Exception {
}
