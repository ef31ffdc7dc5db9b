/*
 * Implements the authentication API on Volley. Each public authenticate* call checks its
 * precondition, picks or creates an identity and passes it to the private authenticate method.
 * That method builds the AuthRequest settings and an optional cookie from the identity, then
 * queues an AuthenticationRequest whose success listener is a WassupResponseParser and whose error
 * listener is an AuthenticationErrorListener. The request queue, retry policy, identities file and
 * stored-identity list are static: every instance shares them, and the first constructor call
 * initialises them. The stored list is ordered newest first, and the methods that change it
 * rewrite it to a private file using Java serialization.
 */
package com.orange.authentication.lowLevelApi.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationApi;
import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationConfiguration;
import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationIdentity;
import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The implementation of the {@link LowLevelAuthenticationApi} based on the Volley library.
 *
 */
public class LowLevelAuthenticationUsingVolley implements LowLevelAuthenticationApi {
    /**
     * Like the three static fields below, this is shared by all instances and set only by the
     * first constructor call.
     */
    private static DefaultRetryPolicy retryPolicy = null;

    /** The Request queue */
    private static RequestQueue requestQueue = null;

    /** The identities file */
    private static File identitiesFile = null;

    /** The stored identities */
    private static List storedIdentities = null;

    /** The application context.*/
    private Context context = null;

    /** The configuration */
    private LowLevelAuthenticationConfiguration configuration = null;

    /** The listeners */
    private ArrayList listeners = null;

    /** The current authenticatedIdentity */
    private LowLevelAuthenticationIdentityImpl currentIdentity = null;

    /** The version of the api. */
    private String version = null;

    /**
     * Creates a new instance of LowLevelAuthenticationUsingVolley.
     *
     * @param context the Application context.
     * @param configuration the configuration to be used by this LowLevelAuthenticationApi
     */
    public LowLevelAuthenticationUsingVolley(Context context, LowLevelAuthenticationConfiguration configuration) {
        // Only the first instance's context creates the queue. Later instances reuse that queue
        // whatever context they pass.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        if (retryPolicy == null) {
            // Each attempt gets 30 000 ms and there are 0 retries, so a POST carrying credentials
            // is sent once. With no retries, the 1.0 backoff multiplier has no effect.
            retryPolicy = new DefaultRetryPolicy(30*1000, 0, 1.0f);
        }
        if (identitiesFile == null) {
            identitiesFile = getIdentitiesFile(context);
        }
        // The list is read from disk only once. After that, the in-memory list is authoritative
        // and the file is only ever rewritten from it.
        if (storedIdentities == null) {
            storedIdentities = loadIdentities(identitiesFile, LowLevelAuthenticationIdentityImpl.class);
        }

        this.context = context;
        this.configuration = configuration;
        // Listeners belong to each instance, unlike the shared stored identities.
        this.listeners = new ArrayList();
        this.currentIdentity = null;

        // The version is the versionName of the application package
        PackageManager pm = this.context.getPackageManager();
        String packageName = this.context.getPackageName(); //application package name
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            this.version = packageInfo.versionName;
        } catch (Exception e) {
            this.version = "unknown";
        }
    }

    @Override
    public String getLowLevelApiVersion() {
        return version;
    }

    @Override
    public synchronized void addListener(LowLevelAuthenticationListener listener){
        // Duplicates are allowed, so a listener added twice is notified twice for each outcome.
        if (listener != null && listeners != null) {
            listeners.add(listener);
        }
    }

    @Override
    public synchronized void removeListener(LowLevelAuthenticationListener listener){
        // ArrayList.remove drops only the first occurrence, so a listener added twice must be
        // removed twice.
        if ((listener != null) && (listeners.size()>0) ) {
            listeners.remove(listener);
        }
    }

    @Override
    public LowLevelAuthenticationIdentity getCurrentIdentity() {
        // may be null.
        return currentIdentity;
    }

    @Override
    public void shutdownAndReleaseCurrentAuthenticationSession() {
        // This clears only the in-memory current identity. The stored identities and the file stay
        // as they are, so a stored identity can still be reused later.
        this.currentIdentity = null;
    }

    @Override
    public void authenticateWithLastStoredIdentity(String requestTag) {
        // getLastStoredIdentity returns null when the list is empty or when its head is inactive;
        // both cases lead to the failure branch.
        LowLevelAuthenticationIdentityImpl lastStoredIdentity = (LowLevelAuthenticationIdentityImpl)this.getLastStoredIdentity();
        if (lastStoredIdentity != null) {
            // Reuses the stored session cookie as a long-term session, with no credentials; the
            // session is always reused here.
            authenticate(requestTag, new AuthenticationType(AuthenticationType.loginPasswordValue), true, true, null, null, null, lastStoredIdentity);
        } else {
            // No request is queued. Listeners get the failure synchronously on the caller's
            // thread, after the current identity is cleared.
            AuthenticationErrorListener errorListener = new AuthenticationErrorListener(this, requestTag);
            errorListener.notifyFailure("Unable to reuse previous identity, no stored identity available.");
        }
    }

    @Override
    public void authenticateWithStoredIdentity(String identifier, String requestTag) {
        // The lookup matches the MSISDN or e-mail ignoring case, and unlike the last-identity path
        // it does not require the identity to be active.
        LowLevelAuthenticationIdentityImpl storedIdentity = (LowLevelAuthenticationIdentityImpl)this.getStoredIdentity(identifier);
        if (storedIdentity != null) {
            // The arguments are the same as on the last-identity path: login/password mode,
            // session reuse, long-term cookie allowed and no credentials.
            authenticate(requestTag, new AuthenticationType(AuthenticationType.loginPasswordValue), true, true, null, null, null, storedIdentity);
        } else {
            AuthenticationErrorListener errorListener = new AuthenticationErrorListener(this, requestTag);
            errorListener.notifyFailure("Unable to reuse previous identity, no stored identity available.");
        }
    }

    @Override
    public void authenticateImplicitlyWithMobile(String requestTag, boolean allowLongTermCookie) {
        // Only the currently active network is checked, so a device with mobile data enabled but
        // Wi-Fi active fails here.
        ConnectivityManager cm = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean mobileNetworkAvailable = false;
        if ( (cm != null)
                && (cm.getActiveNetworkInfo() != null)
                && (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) ) {

            mobileNetworkAvailable = true;
        }

        if (mobileNetworkAvailable) {
            // The attempt starts from a new identity bound to the configured platform, without
            // session reuse.
            LowLevelAuthenticationIdentityImpl identity = new LowLevelAuthenticationIdentityImpl(this.configuration.getAuthenticationPlatform());
            this.authenticate(requestTag, new AuthenticationType(AuthenticationType.mobileImplicitValue), false, allowLongTermCookie, null, null, null, identity);
        } else {
            AuthenticationErrorListener errorListener = new AuthenticationErrorListener(this, requestTag);
            errorListener.notifyFailure("implicit mobile authentication only available on 3G/4G networks, no Hipri or Networkrequest available.");
        }
    }

    @Override
    public void authenticateImplicitlyWithLiveBoxCollective(String requestTag, boolean allowLongTermCookie) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This mirrors the mobile check, but this mode needs Wi-Fi to be the active network.
        boolean wifiNetworkAvailable = (cm != null)
                && (cm.getActiveNetworkInfo() != null)
                && (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI);

        if (wifiNetworkAvailable){
            LowLevelAuthenticationIdentityImpl identity = new LowLevelAuthenticationIdentityImpl(this.configuration.getAuthenticationPlatform());
            this.authenticate(requestTag, new AuthenticationType(AuthenticationType.collectiveImplicitValue), false, allowLongTermCookie, null, null, null, identity);
        } else {
            AuthenticationErrorListener errorListener = new AuthenticationErrorListener(this, requestTag);
            errorListener.notifyFailure("implicit livebox authentication only available on wifi network.");
        }
    }

    @Override
    public void authenticateWithEmailAndPassword(String requestTag, boolean allowLongTermCookie, String login, String password) {
        LowLevelAuthenticationIdentityImpl newIdentity = new LowLevelAuthenticationIdentityImpl(this.configuration.getAuthenticationPlatform());
        this.authenticate(requestTag, new AuthenticationType(AuthenticationType.loginPasswordValue), false, allowLongTermCookie, null, login.toLowerCase(Locale.ROOT), password, newIdentity);
    }

    @Override
    public void authenticateWithMsisdnAndPasword(String requestTag, boolean allowLongTermCookie, String userMsisdn, String password) {
        LowLevelAuthenticationIdentityImpl newIdentity = new LowLevelAuthenticationIdentityImpl(this.configuration.getAuthenticationPlatform());
        // The MSISDN is passed on unchanged, with no case folding.
        this.authenticate(requestTag, new AuthenticationType(AuthenticationType.loginPasswordValue), false, allowLongTermCookie, userMsisdn, null, password, newIdentity);
    }


    private void authenticate(String requestTag, AuthenticationType type, boolean reuseExistingSession, boolean allowLongTermCookie, String userMsisdn, String userEmail, String password, LowLevelAuthenticationIdentityImpl identity) {
        String cookie = null;

        // Generates the cookie to inject using data from identity.
        if ( (identity.getCookieValue() != null) && (identity.getCookieExpiryDate() != null) ) {
            // For example, name N, value V, domain D, expiry E and path P give "N=V; Domain=D;
            // Expires=E; Path=P".
            StringBuffer requestCookieBuffer = new StringBuffer();
            requestCookieBuffer.append(identity.getCookieName() + "=" + identity.getCookieValue());
            requestCookieBuffer.append(";");
            requestCookieBuffer.append(" Domain=" + identity.getCookieDomain());
            requestCookieBuffer.append(";");
            requestCookieBuffer.append(" Expires=" + identity.getCookieExpiryDate());
            requestCookieBuffer.append(";");
            requestCookieBuffer.append(" Path=" + identity.getCookiePath());
            cookie = requestCookieBuffer.toString();
        }

        // AuthenticationRequest reads the mode, session reuse and long-term flag from these
        // settings to choose its credential parameters and its wt-cvt value.
        AuthRequest settings = new AuthRequest(context, configuration, type, reuseExistingSession, allowLongTermCookie, userMsisdn, userEmail, password, cookie);

        // The MSISDN takes precedence over the e-mail, as in AuthenticationRequest. For implicit
        // and stored-identity logins both are null, so login stays null.
        String login = null;
        if (userMsisdn != null) {
            login = userMsisdn;
        } else if (userEmail != null) {
            login = userEmail;
        }
        // The parser is the success listener. It receives the identity that was passed in, the
        // cookie domain from the settings, the long-term flag and the login.
        WassupResponseParser wassupResponseParser = new WassupResponseParser(this, requestTag, type, settings.getCookieDomain(), allowLongTermCookie, login, identity);
        AuthenticationErrorListener errorListener = new AuthenticationErrorListener(this, requestTag);
        AuthenticationRequest request = new AuthenticationRequest( settings, wassupResponseParser, errorListener );

        // The tag lets cancelOngoingAuthenticationRequest find this request, and requests that
        // share a tag are cancelled together.
        request.setTag(requestTag);
        request.setRetryPolicy(retryPolicy);
        // This returns at once; the outcome arrives later through the two listeners given to the
        // request.
        requestQueue.add(request);
    }

    @Override
    public void cancelOngoingAuthenticationRequest(String requestTag) {
        // Volley delivers neither a response nor an error for cancelled requests, so listeners are
        // not told about the cancellation.
        requestQueue.cancelAll(requestTag);
    }

    @Override
    public LowLevelAuthenticationIdentity getLastStoredIdentity() {
        LowLevelAuthenticationIdentityImpl lastStoredIdentity = null;
        // Only the head of the list is considered. addStoredIdentity puts the newest identity
        // first and marks only that one active. After signOutAndRemoveLastStoredIdentity removes
        // the active head, the next entry was already deactivated, so this returns null.
        if (this.storedIdentities.size() > 0) {
            lastStoredIdentity = (LowLevelAuthenticationIdentityImpl)this.storedIdentities.get(0);
            if (!lastStoredIdentity.isActive()) {
                lastStoredIdentity = null;
            }
        }
        return lastStoredIdentity;
    }

    @Override
    public LowLevelAuthenticationIdentity getStoredIdentity(String identifier) {
        LowLevelAuthenticationIdentityImpl identity = null;
        Iterator iter = this.storedIdentities.iterator();
        // Mobile-type identities match on MSISDN and the others on e-mail, ignoring case in both
        // cases. The first match ends the loop, and null is returned when nothing matches.
        while( (iter.hasNext()) && (identity == null) ) {
            LowLevelAuthenticationIdentityImpl storedIdentity = (LowLevelAuthenticationIdentityImpl)iter.next();
            if (storedIdentity.isMobileType()) {
                if (storedIdentity.getMsisdn().equalsIgnoreCase(identifier)) {
                    identity = storedIdentity;
                }
            } else {
                if (storedIdentity.getEmail().equalsIgnoreCase(identifier)) {
                    identity = storedIdentity;
                }
            }
        }
        return identity;
    }

    @Override
    public String[] getEmailsOrTelsOfStoredIdentities() {
        // Null, not an empty array, is returned when nothing is stored. Otherwise there is one
        // entry per identity, in list order with the newest first.
        String emailsOrTels[] = null;
        Iterator iter = this.storedIdentities.iterator();

        if (this.storedIdentities.size() > 0) {
            int i = 0;
            emailsOrTels = new String[this.storedIdentities.size()];
            while( iter.hasNext() ) {
                LowLevelAuthenticationIdentityImpl storedIdentity = (LowLevelAuthenticationIdentityImpl)iter.next();
                if (storedIdentity.isMobileType()) {
                    emailsOrTels[i] = storedIdentity.getMsisdn();
                } else {
                    emailsOrTels[i] = storedIdentity.getEmail();
                }
                i++;
            }
        }
        return emailsOrTels;
    }

    @Override
    public boolean signOutAndRemoveLastStoredIdentity() {
        // This removes the first active identity rather than simply the head. It clears the
        // current identity and rewrites the file even when nothing is removed.
        boolean removed = false;
        this.currentIdentity = null;
        Iterator iter = this.storedIdentities.iterator();
        while( (iter.hasNext()) && (!removed) ) {
            LowLevelAuthenticationIdentityImpl storedIdentity = (LowLevelAuthenticationIdentityImpl)iter.next();
            if (storedIdentity.isActive()) {
                iter.remove();
                removed = true;
            }
        }
        saveIdentities(identitiesFile, this.storedIdentities);
        return removed;
    }

    @Override
    public boolean removeStoredIdentity(String identifier) {
        // Matching follows getStoredIdentity. Only the first match is removed, and the file is
        // rewritten even when nothing matched.
        boolean removed = false;
        Iterator iter = this.storedIdentities.iterator();
        while( (iter.hasNext()) && (!removed) ) {
            LowLevelAuthenticationIdentityImpl storedIdentity = (LowLevelAuthenticationIdentityImpl)iter.next();
            if (storedIdentity.isMobileType()) {
                if (storedIdentity.getMsisdn().equalsIgnoreCase(identifier)) {
                    iter.remove();
                    removed = true;
                }
            } else {
                if (storedIdentity.getEmail().equalsIgnoreCase(identifier)) {
                    iter.remove();
                    removed = true;
                }
            }
        }
        saveIdentities(identitiesFile, this.storedIdentities);
        return removed;
    }

    protected void addStoredIdentity(LowLevelAuthenticationIdentityImpl newIdentity) {
        // Removes the stored identities having the same msisdn or email.
        LowLevelAuthenticationIdentityImpl previousLastIdentity = null;
        // Unlike the lookups, this deduplication uses exact, case-sensitive equals and only
        // compares identities of the same kind.
        Iterator iter = this.storedIdentities.iterator();
        while( iter.hasNext() ) {
            LowLevelAuthenticationIdentityImpl storedIdentity = (LowLevelAuthenticationIdentityImpl)iter.next();
            if (storedIdentity.isMobileType()) {
                if ( (newIdentity.isMobileType()) && (storedIdentity.getMsisdn().equals(newIdentity.getMsisdn())) ) {
                    iter.remove();
                }
            } else {
                if ( (!newIdentity.isMobileType()) && (storedIdentity.getEmail().equals(newIdentity.getEmail())) ) {
                    iter.remove();
                }
            }
        }

        // Adds the new identity at the first position of the list
        if (this.storedIdentities.size() > 0) {
            // Example: storing alice by e-mail into [bob (active), alice] first removes the old
            // alice, then deactivates bob, giving [alice (active), bob].
            previousLastIdentity = (LowLevelAuthenticationIdentityImpl)this.storedIdentities.get(0);
            previousLastIdentity.setActive(false);
        }
        newIdentity.setActive(true);
        newIdentity.setStartTimer();
        this.storedIdentities.add(0, newIdentity);
        // The whole list is written out again after each addition.
        LowLevelAuthenticationUsingVolley.saveIdentities(identitiesFile, this.storedIdentities);
    }

    private static File getIdentitiesFile(Context context) {
        // getDir creates the folder if needed, and MODE_PRIVATE places it in the application's
        // private data area.
        File identitiesFolder = context.getDir("com.orange.authentication.manager", Context.MODE_PRIVATE);
        return new File(identitiesFolder, "identities");
    }

    /**
     * The identities are written as consecutive serialized objects with no count or terminator;
     * loadIdentities reads until the stream throws. Errors are only logged, so the file can differ
     * from the in-memory list until the next successful save. Load and save are static
     * synchronized, so they lock the class and never run at the same time, even from different
     * instances.
     */
    private static synchronized void saveIdentities(File identitiesFile, List storedIdentities){
        ObjectOutputStream outputStream = null;
        try {
            outputStream = new ObjectOutputStream(new FileOutputStream(identitiesFile));
            if (storedIdentities != null) {
                Iterator iter = storedIdentities.iterator();
                while(iter.hasNext()) {
                    outputStream.writeObject(iter.next());
                }
            }
        } catch (Exception e) {
            Log.e("LowLevelAuthentication", "Identity NOT saved on file, pb while writing identity:"+e.getMessage());
        } finally {
            if (outputStream != null) try {outputStream.close();} catch (IOException e) { Log.e("LowLevelAuthentication", "Unable to close identities file:"+e.getMessage());}
        }
    }


    private static synchronized List loadIdentities(File identitiesFile, Class identityClass){
        ObjectInputStream inputStream = null;
        List identities = new ArrayList();
        try {
            inputStream = new ObjectInputStream(new FileInputStream(identitiesFile));
            // The loop only ends by throwing. End of stream, a missing file or any other error is
            // caught outside the loop, and whatever was read so far is kept.
            while (true){
                try {
                    Object object = inputStream.readObject();
                    // Objects of another class, and duplicates by equals, are dropped.
                    if ( (identityClass.isInstance(object)) && (!identities.contains(object)) ){
                        identities.add(object);
                    }
                } catch (InvalidClassException e) {
                    // Skips the unreadable object.
                } catch (ClassCastException e) {
                    // Skips the unreadable object.
                }
            }
        } catch (Throwable e) {
            // End of file or read error, do nothing.
        } finally {
            if (inputStream != null) try {inputStream.close();} catch (IOException e) {}
        }
        return identities;
    }

    /**
     * Matches the user id ignoring case and returns the first match in list order, or null.
     */
    protected LowLevelAuthenticationIdentityImpl getStoredIdentityByUserId(String userId) {
        LowLevelAuthenticationIdentityImpl identity = null;
        Iterator iter = this.storedIdentities.iterator();
        while( (iter.hasNext()) && (identity == null) ) {
            LowLevelAuthenticationIdentityImpl storedIdentity = (LowLevelAuthenticationIdentityImpl)iter.next();
            if (storedIdentity.getUserId().equalsIgnoreCase(userId)) {
                identity = storedIdentity;
            }
        }
        return identity;
    }

    /**
     * Compares the given login with each identity's access token, ignoring case, and returns the
     * first match or null.
     */
    protected LowLevelAuthenticationIdentityImpl getStoredIdentityByLogin(String login) {
        LowLevelAuthenticationIdentityImpl identity = null;
        Iterator iter = this.storedIdentities.iterator();
        while( (iter.hasNext()) && (identity == null) ) {
            LowLevelAuthenticationIdentityImpl storedIdentity = (LowLevelAuthenticationIdentityImpl)iter.next();
            if (storedIdentity.getAccessToken().equalsIgnoreCase(login)) {
                identity = storedIdentity;
            }
        }
        return identity;
    }

    protected void removeIdentity(LowLevelAuthenticationIdentityImpl identity) {
        // The key is chosen by identity kind and removal is delegated to removeStoredIdentity,
        // which also rewrites the file.
        if (identity.isMobileType()) {
            this.removeStoredIdentity(identity.getMsisdn());
        } else {
            this.removeStoredIdentity(identity.getEmail());
        }
    }


    protected void notifyAuthenticationSuccess(String requestTag, LowLevelAuthenticationIdentityImpl identity) {
        // The identity is set before any listener runs, so getCurrentIdentity already returns it
        // inside onAuthenticationSuccess.
        this.currentIdentity = identity;
        // Listeners are called from a copy, so a listener that adds or removes listeners during
        // its callback does not disturb this loop. Such changes take effect from the next
        // notification.
        ArrayList listenersCopy = new ArrayList();
        listenersCopy.addAll(this.listeners);
        int size = listenersCopy.size();
        for (int i=0; i<size; i++) {
            ((LowLevelAuthenticationListener)listenersCopy.get(i)).onAuthenticationSuccess(requestTag);
        }
    }

    /**
     * currentIdentity is left unchanged here; AuthenticationErrorListener clears it before calling
     * this.
     */
    protected void notifyAuthenticationFailure(String requestTag, String rawOutput) {
        ArrayList listenersCopy = new ArrayList();
        listenersCopy.addAll(this.listeners);

        int size = listenersCopy.size();
        for (int i=0; i<size; i++) {
            ((LowLevelAuthenticationListener)listenersCopy.get(i)).onAuthenticationFailure(requestTag, rawOutput);
        }
    }
}
