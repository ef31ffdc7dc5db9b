/*
 * Wraps an int status code and offers tests for the values 0 and 1; any other value fails both
 * tests.
 */
package com.orange.authentication.lowLevelApi.impl;

import java.io.Serializable;

/**
 * Internal model to hold the status code.
 */
public class StatusCode implements Serializable {
    /** The private value */
    private int value = 0;

    /**
     * Any int is accepted, with no range check.
     */
    public StatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public boolean isValueOne() {
        boolean isOne = false;
        if (this.value == 1) {
            isOne = true;
        }
        return isOne;
    }

    public boolean isValueZero() {
        boolean isZero = false;
        if (this.value == 0) {
            isZero = true;
        }
        return isZero;
    }
}
