/*
 * Turns a free-form account type string into one of six fixed lowercase names, matching
 * case-insensitively and falling back to "unknown"; getTypes lists all six names.
 */
package com.orange.authentication.lowLevelApi.impl;

import java.io.Serializable;

/**
 * Internal model to hold the account type.
 *
 */
public class AccountType implements Serializable {
    private static String principalType     = "principal";
    private static String multibalType      = "multibal";
    private static String nsruType          = "nsru";
    private static String externalType      = "external";
    private static String collectiveType    = "collective";
    private static String unknownType       = "unknown";
    /**
     * getTypes returns the names in this order, with the fallback value last.
     */
    private static final String[] types = {principalType, multibalType, nsruType, externalType, collectiveType, unknownType};

    /**
     * This default is kept when the argument matches none of the five known names, null included,
     * because equalsIgnoreCase(null) is false.
     */
    private String type = unknownType;

    /**
     * For example, "PRINCIPAL" and "Principal" both store "principal", while "other" leaves the
     * type as "unknown".
     */
    public AccountType(String type){
        if (principalType.equalsIgnoreCase(type)) {
            this.type = principalType;
        } else if (multibalType.equalsIgnoreCase(type)) {
            this.type = multibalType;
        } else if (nsruType.equalsIgnoreCase(type)) {
            this.type = nsruType;
        } else if (externalType.equalsIgnoreCase(type)) {
            this.type = externalType;
        } else if (collectiveType.equalsIgnoreCase(type)) {
            this.type = collectiveType;
        }
    }

    protected String getType() {
        return this.type;
    }

    protected static String[] getTypes () {
        return types;
    }
}
