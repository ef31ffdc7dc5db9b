/*
 * Turns an integer network code into a named type: 2 gives mobile, 1 internet, 3 merged, 0 nsru,
 * and any other code unknown. Tests are provided for the mobile, merged and unknown cases.
 */
package com.orange.authentication.lowLevelApi.impl;

import java.io.Serializable;

/**
 * Internal model to hold the network type.
 */
public class NetworkType implements Serializable {
    private static final String[] values = {"mobile", "internet", "merged", "nsru", "unknown" };

    /**
     * The type stays "unknown" for any code outside 0 to 3, for example -1 or 4.
     */
    private String type = "unknown";

    public NetworkType(int type){
        if (type == 2) {
            this.type = "mobile";
        } else if (type == 1) {
            this.type = "internet";
        } else if (type == 3) {
            this.type = "merged";
        } else if (type == 0) {
            this.type = "nsru";
        }
    }

    protected String getType() {
        return this.type;
    }

    /**
     * An exact, case-sensitive comparison is enough here, because type only ever holds one of the
     * literals assigned in this class.
     */
    protected boolean isMobile(){
        boolean isMobile = false;
        if ("mobile".equals(this.type)){
            isMobile = true;
        }
        return isMobile;
    }

    protected boolean isMerged() {
        boolean isMerged = false;
        if ("merged".equals(this.type)){
            isMerged = true;
        }
        return isMerged;
    }

    protected boolean isUnknown() {
        boolean isUnknown = false;
        if ("unknown".equals(this.type)){
            isUnknown = true;
        }
        return isUnknown;
    }

    /**
     * Lists the five names, with the fallback last.
     */
    protected static String[] getValues() {
        return values;
    }
}
