package com.orange.authentication.lowLevelApi.impl;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is the Volley Request used to perform the authentication.
 *
 */
public class AuthenticationRequest extends StringRequest {

    /** The settings used for the request, contains credentials, configuration options, and any stuff needed. */
    private AuthRequest settings = null;

    /** Comma-separated names of the requested info params.*/
    private static String infoParamNames = "ufn,uln,uit,uid,uip,ulo,msisdn,dsn,mco,lang,cooses,uidpm,ucs,spr,usc,wct,wvd,uem,wrt,aol,tag,pulo,ispr,ise2,sau,lulo";

    protected static ArrayList getInfoParamNames() {
        // Returns a new mutable list on each call, so callers may change it without affecting the
        // request.
        String[] splitted = AuthenticationRequest.infoParamNames.split(",");
        ArrayList allInfoParamNames = new ArrayList(Arrays.asList(splitted));
        return allInfoParamNames;
    }

    public AuthenticationRequest (AuthRequest settings, Response.Listener listener, Response.ErrorListener errorListener) {
        // Always POSTs to the user info URL; caching is off so every call reaches the server.
        super(Method.POST, settings.getUserInfoUrl(), listener, errorListener);
        setShouldCache(false);
        this.settings = settings;
    }

    @Override
    public Map getHeaders() {
        HashMap params = new HashMap();
        params.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        params.put("User-agent", this.settings.getUserAgent());
        // A Cookie header is sent only when authenticate built one from the identity's stored
        // cookie.
        if (this.settings.getCookie() != null) {
            params.put("Cookie", this.settings.getCookie());
        }
        return params;
    }

    @Override
    protected Map getParams() {
        Map params = new HashMap();
        StringBuffer urlDebug = new StringBuffer(this.settings.getUserInfoUrl());
        urlDebug.append("?");


        String serv     = this.settings.getServiceId();
        String info     = AuthenticationRequest.infoParamNames;
        String charset  = "utf_8";
        String wt_mco   = "MCO=" + this.settings.getMobileCountryOperator();

        // Gets the extra params the user may have added (strings).
        ArrayList extraParameters = this.settings.getExtraParameters();
        // Extras are appended after the defaults, comma-separated, with no check for duplicates or
        // separators.
        if ( (extraParameters != null) && extraParameters.size() > 0) {
            StringBuffer buffer = new StringBuffer(AuthenticationRequest.infoParamNames);
            Iterator iter = extraParameters.iterator();
            while (iter.hasNext()) {
                buffer.append(",").append((String)iter.next());
            }
            info = buffer.toString();
        }

        // Adds the post parameters.
        params.put("serv", serv);			urlDebug.append("serv" + "=" + serv + "&");
        params.put("info", info);			urlDebug.append("info" + "=" + info + "&");
        params.put("charset", charset);		urlDebug.append("charset" + "=" + charset + "&");
        // The value carries its own "MCO=" prefix, for example "MCO=20801" for an operator code
        // 20801.
        params.put("wt-mco", wt_mco);		urlDebug.append("wt-mco" + "=" + wt_mco + "&");

        if ( this.settings.getAuthMode().isLoginPassword() ) {
            // The MSISDN takes precedence over the e-mail. wt-pwd carries the password in both
            // branches and is masked in the debug text. If neither is set, no credential
            // parameters are sent.
            if (this.settings.getMsisdn() != null) {
                params.put("wt-msisdn", this.settings.getMsisdn());					urlDebug.append("wt-msisdn" + "=" + this.settings.getMsisdn() + "&");
                params.put("wt-pwd", this.settings.getPassword());							urlDebug.append("wt-pwd" + "=" + "*******" + "&");
            } else if (this.settings.getEmail() != null) {
                params.put("wt-email", this.settings.getEmail());						urlDebug.append("wt-email" + "=" + this.settings.getEmail() + "&");
                params.put("wt-pwd", this.settings.getPassword());							urlDebug.append("wt-pwd" + "=" + "*******" + "&");
            }
        }

        if (this.settings.getAuthMode().isCollectiveImplicit()) {
            params.put("wt-idcoll", "yes");				urlDebug.append("wt-idcoll" + "=" + "yes" + "&");
        }

        // wt-cvt is sent only when no existing session is reused. It is "1" (session only) by
        // default; with a long-term cookie allowed it is "2" for implicit modes and "4" for
        // login/password, while an unknown type stays "1".
        if (!this.settings.isReuseExistingSession()) {
            String wt_cvt = "1";
            if (this.settings.hasAllowLongTermCookie()) {
                if (this.settings.getAuthMode().isMobileImplicit() || this.settings.getAuthMode().isMonobalImplicit() || this.settings.getAuthMode().isCollectiveImplicit()) {
                    wt_cvt = "2";
                } else if (this.settings.getAuthMode().isLoginPassword()) {
                    wt_cvt = "4";
                }
            }
            params.put("wt-cvt", wt_cvt);						urlDebug.append("wt-cvt" + "=" + wt_cvt);
        }


        return params;
    }


}
