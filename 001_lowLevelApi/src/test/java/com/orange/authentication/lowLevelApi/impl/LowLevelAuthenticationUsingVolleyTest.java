/*
 * Drives LowLevelAuthenticationUsingVolley end to end under Robolectric against
 * SignInServerStandIn, checking what reaches the server's requests, what the listeners hear and
 * which identities end up current or stored. Every test starts in newProcess, which starts the
 * server, clears the library's static identity fields by reflection and builds a fresh
 * configuration, api and Recorder. Sign-ins are asynchronous: a test starts one under a key, then
 * Recorder.await drains the main looper until an event for that key arrives. Some failures are
 * delivered during the call itself, so those tests read heard directly.
 */
package com.orange.authentication.lowLevelApi.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationConfiguration;
import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationIdentity;
import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationListener;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import signinserver.SignInServerStandIn;

/**
 * Robolectric supplies the Application, the main Looper and the connectivity and package-manager
 * shadows used below.
 */
@RunWith(RobolectricTestRunner.class)
public class LowLevelAuthenticationUsingVolleyTest {

	/**
	 * Used as an e-mail login; tests check it comes back lower-cased even when typed with
	 * capitals.
	 */
	private static final String ALICE = "alice@example.org";
	/**
	 * Used as an msisdn login, and as the stored login the library reports for that identity.
	 */
	private static final String BOB = "33612345678";

	/**
	 * Reassigned by every newProcess; tests read the request the server last received through
	 * lastRequest, as a map of names to values.
	 */
	private static SignInServerStandIn server;

	private Application app;
	private LowLevelAuthenticationConfigurationImpl configuration;
	private LowLevelAuthenticationUsingVolley api;
	/**
	 * The Recorder registered on api in newProcess; listenersAndApiVersion removes it to show that
	 * removed listeners hear nothing.
	 */
	private Recorder events;

	/** What the listeners heard: "key success" or "key failure: errorCode". */
	private static class Recorder implements LowLevelAuthenticationListener {
		/**
		 * Grows in arrival order and is never cleared, so await returns the first answer given
		 * under a key.
		 */
		final List<String> heard = new ArrayList<>();

		public void onAuthenticationSuccess(String key) {
			heard.add(key + " success");
		}

		public void onAuthenticationFailure(String key, String errorCode) {
			heard.add(key + " failure: " + errorCode);
		}

		/**
		 * Polls for up to 30 seconds. Each round runs the main looper's queued tasks, where
		 * listener callbacks land, then scans heard for an entry starting with the key plus a
		 * space and returns the rest: key "next" and entry "next success" give "success". The
		 * space stops key "bob" from matching an entry for a key "bobby".
		 */
		String await(String key) throws InterruptedException {
			long end = System.currentTimeMillis() + 30000;
			do {
				shadowOf(Looper.getMainLooper()).idle();
				for (String event : heard)
					if (event.startsWith(key + " "))
						return event.substring(key.length() + 1);
				// Yields so network work on other threads can post its answer before the next
				// round.
				Thread.sleep(5);
			} while (System.currentTimeMillis() < end);
			// A missing answer fails the test instead of hanging it.
			throw new AssertionError("no answer for " + key);
		}
	}

	/**
	 * Runs before every test, so each one sees a fresh server, no in-memory identities, a default
	 * configuration and one registered Recorder.
	 */
	@Before
	public void newProcess() throws Exception {
		// started once, inside the sandbox, whose security provider its TLS must take
		server = SignInServerStandIn.start();
		// The library keeps its identities file and list in static fields, which outlive a test in
		// this JVM: forget them, as a new process would.
		forget("identitiesFile");
		forget("storedIdentities");
		app = RuntimeEnvironment.getApplication();
		configuration = new LowLevelAuthenticationConfigurationImpl();
		// Built only after both static fields are null, so it cannot reuse the previous test's
		// identities.
		api = new LowLevelAuthenticationUsingVolley(app, configuration);
		events = new Recorder();
		api.addListener(events);
	}

	/**
	 * Nulls a private static field of LowLevelAuthenticationUsingVolley; a renamed field makes
	 * getDeclaredField throw, which fails the setup rather than silently leaving state behind.
	 */
	private static void forget(String staticField) throws Exception {
		Field field = LowLevelAuthenticationUsingVolley.class.getDeclaredField(staticField);
		field.setAccessible(true);
		field.set(null, null);
	}

	/**
	 * Blocks until the key's success or failure arrives and returns the text after the key, such
	 * as "success".
	 */
	private String signIn(String key, boolean longTerm, String email, String password) throws Exception {
		api.authenticateWithEmailAndPassword(key, longTerm, email, password);
		return events.await(key);
	}

	/**
	 * Replaces the shadowed active network with a connected one of the given type; the implicit
	 * sign-ins check this network before sending anything.
	 */
	private void activeNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void configurationReachesTheRequest() throws Exception {
		configuration.setServiceId("MYAPP");
		configuration.setAuthenticationPlatform("prod_com");
		configuration.setMobileCountryOperator("20801");
		configuration.addExtraAuthenticationParameter("ucity");
		configuration.addExtraAuthenticationParameter("uid");
		// The lower-case name given above resolves to the PROD_COM constant.
		assertEquals(LowLevelAuthenticationConfiguration.PROD_COM, configuration.getAuthenticationPlatform());
		assertTrue(Arrays.asList(configuration.getAvailablePlatforms()).contains(LowLevelAuthenticationConfiguration.PROD_COM));

		assertEquals("success", signIn("conf", true, ALICE, "alice-secret"));

		assertEquals("login.site-b.example", server.lastRequest().get("host"));
		assertEquals("MYAPP", server.lastRequest().get("serv"));
		assertEquals("MCO=20801", server.lastRequest().get("wt-mco"));
		// Only the tail of info is pinned down here.
		assertTrue(server.lastRequest().get("info").endsWith(",lulo,ucity"));
		// Extra parameters come back in the answer and can be read as raw wassup values.
		assertEquals("Paris", api.getCurrentIdentity().getRawWassupValue("ucity"));
		assertEquals(".site-b.example", api.getCurrentIdentity().getCookieDomain());
	}

	@Test
	public void emailAndPasswordSignIn() throws Exception {
		// The login is typed with capitals; the request and both identities carry it lower-cased.
		assertEquals("success", signIn("email", true, "Alice@Example.org", "alice-secret"));
		assertEquals("https", server.lastRequest().get("scheme"));
		assertEquals(ALICE, server.lastRequest().get("wt-email"));
		assertEquals(ALICE, api.getCurrentIdentity().getEmail());
		assertEquals(ALICE, api.getLastStoredIdentity().getEmail());

		// With longTerm false the identity becomes current but is never stored.
		assertEquals("success", signIn("session only", false, "carol@example.org", "carol-secret"));
		assertEquals("carol@example.org", api.getCurrentIdentity().getEmail());
		assertNull(api.getStoredIdentity("carol@example.org"));

		// A rejected password reports the server's code and text, and the previous current
		// identity is dropped rather than kept.
		assertEquals("failure: 401 unknown account or wrong password", signIn("wrong", true, ALICE, "guess"));
		assertNull(api.getCurrentIdentity());

		// a parser made with no authentication context takes a valid answer as a success
		new WassupResponseParser(api, "no context", null, ".site-a.example", true, ALICE, new LowLevelAuthenticationIdentityImpl("PROD_FR"))
				.onResponse("<wassup><ident name=\"uid\" value=\"U-1001\"/><ident name=\"uit\" value=\"1\"/><ident name=\"ulo\" value=\"" + ALICE
						+ "\"/><ident name=\"aol\" value=\"200\"/><ident name=\"cooses\" value=\"c1\"/><ident name=\"wct\" value=\"4\"/><ident name=\"wvd\" value=\"20990101000000\"/></wassup>");
		// The parser reports through the api's listeners under its own key, so the Recorder hears
		// it like any sign-in.
		assertEquals("success", events.await("no context"));
	}

	@Test
	public void msisdnAndPasswordSignIn() throws Exception {
		api.authenticateWithMsisdnAndPasword("msisdn", true, BOB, "mobile-secret");
		assertEquals("success", events.await("msisdn"));
		assertEquals(BOB, server.lastRequest().get("wt-msisdn"));
		// An msisdn login gives a mobile-type identity whose user-given login is the msisdn
		// itself.
		assertTrue(api.getCurrentIdentity().isMobileType());
		assertEquals(BOB, api.getCurrentIdentity().getMsisdn());
		assertEquals(BOB, api.getCurrentIdentity().getUserGivenLogin());

		api.authenticateWithMsisdnAndPasword("wrong", true, BOB, "alice-secret");
		assertTrue(events.await("wrong").startsWith("failure: 401"));
	}

	@Test
	public void implicitSignInOverMobileData() throws Exception {
		api.authenticateImplicitlyWithMobile("mobile", true);
		assertEquals("success", events.await("mobile"));
		// Implicit mobile sign-in goes over plain http, unlike the https password sign-in.
		assertEquals("http", server.lastRequest().get("scheme"));
		assertTrue(api.getCurrentIdentity().isMobileImplicitAuthenticationOrigin());
		// No number was given, so the msisdn comes from the server's answer.
		assertEquals("33698765432", api.getCurrentIdentity().getMsisdn());

		activeNetwork(ConnectivityManager.TYPE_WIFI);
		api.authenticateImplicitlyWithMobile("on wifi", true);
		// The wifi check fails during the call, before any request, which is why heard is read
		// without await.
		assertTrue(events.heard.contains("on wifi failure: implicit mobile authentication only available on 3G/4G networks, no Hipri or Networkrequest available."));
	}

	@Test
	public void implicitSignInWithTheHomeBox() throws Exception {
		api.authenticateImplicitlyWithLiveBoxCollective("on mobile", true);
		// The default active network is not wifi, so this fails during the call, as the immediate
		// read of heard shows.
		assertTrue(events.heard.contains("on mobile failure: implicit livebox authentication only available on wifi network."));

		activeNetwork(ConnectivityManager.TYPE_WIFI);
		api.authenticateImplicitlyWithLiveBoxCollective("box", true);
		assertEquals("success", events.await("box"));
		// The collective sign-in marks its request with wt-idcoll.
		assertEquals("yes", server.lastRequest().get("wt-idcoll"));
		LowLevelAuthenticationIdentity box = api.getCurrentIdentity();
		assertTrue(box.isCollectiveImplicitAuthenticationOrigin());
		assertEquals("collective", box.getHierarchicalLevel());
		// ulo is UNAVAILABLE: the e-mail is the box owner's (pulo)
		assertEquals("", box.getRawWassupValue("ulo"));
		assertEquals("family@example.org", box.getEmail());
	}

	@Test
	public void signInAgainWithTheLastStoredIdentity() throws Exception {
		signIn("first", true, ALICE, "alice-secret");
		String firstCookie = api.getCurrentIdentity().getCookieValue();
		// Shutdown drops the session but keeps the stored identity that the replay below relies
		// on.
		api.shutdownAndReleaseCurrentAuthenticationSession();

		api.authenticateWithLastStoredIdentity("again");
		assertEquals("success", events.await("again"));
		// The replay sends the stored cookie instead of a password, and the answer brings a new
		// cookie.
		assertTrue(server.lastRequest().get("cookie").startsWith("wassup=" + firstCookie + ";"));
		assertNull(server.lastRequest().get("wt-pwd"));
		assertEquals(ALICE, api.getCurrentIdentity().getEmail());
		assertNotEquals(firstCookie, api.getCurrentIdentity().getCookieValue());

		api.signOutAndRemoveLastStoredIdentity();
		api.authenticateWithLastStoredIdentity("none");
		// Once the last stored identity is removed, a replay fails with a fixed message and sends
		// nothing that the test checks.
		assertEquals("failure: Unable to reuse previous identity, no stored identity available.", events.await("none"));
	}

	@Test
	public void signInAgainWithAStoredIdentityChosenByLogin() throws Exception {
		signIn("alice", true, ALICE, "alice-secret");
		api.authenticateWithMsisdnAndPasword("bob", true, BOB, "mobile-secret");
		events.await("bob");

		// Lookup by e-mail ignores case, since the capitalised login finds the lower-cased stored
		// one.
		api.authenticateWithStoredIdentity("ALICE@example.org", "by email");
		assertEquals("success", events.await("by email"));
		assertEquals(ALICE, api.getCurrentIdentity().getEmail());
		api.authenticateWithStoredIdentity(BOB, "by msisdn");
		assertEquals("success", events.await("by msisdn"));
		assertEquals(BOB, api.getCurrentIdentity().getMsisdn());

		api.authenticateWithStoredIdentity("nobody@example.org", "unknown");
		assertEquals("failure: Unable to reuse previous identity, no stored identity available.", events.await("unknown"));
	}

	@Test
	public void currentIdentityFields() throws Exception {
		signIn("fields", true, ALICE, "alice-secret");
		LowLevelAuthenticationIdentity identity = api.getCurrentIdentity();

		assertEquals("internet", identity.getType());
		assertEquals("login_password", identity.getOrigin());
		assertEquals(ALICE, identity.getUserGivenLogin());
		assertEquals("Alice Martin", identity.getDisplayName());
		assertEquals(ALICE, identity.getEmail());
		assertEquals("U-1001", identity.getUserId());
		assertEquals("RES", identity.getCommercialSegment());
		assertNull(identity.getMsisdn());
		assertEquals(identity.getRawWassupValue("cooses"), identity.getCookieValue());
		assertEquals("wassup", identity.getCookieName());
		assertEquals(".site-a.example", identity.getCookieDomain());
		assertEquals("/", identity.getCookiePath());
		assertFalse(identity.isCookieSecure());
		// The default platform, since this test sets none.
		assertEquals("PROD_FR", identity.getUssoUri());
		assertEquals("Alice", identity.getRawWassupFields().get("ufn"));
		assertEquals("principal", identity.getHierarchicalLevel());
		assertTrue(identity.isStorable());
		assertTrue(identity.isLoginPasswordAuthenticationOrigin());
		assertFalse(identity.isMobileType() || identity.isMobileImplicitAuthenticationOrigin()
				|| identity.isMonobalImplicitAuthenticationOrigin() || identity.isCollectiveImplicitAuthenticationOrigin());
		assertTrue(Arrays.asList(identity.getAvailableTypes()).contains(identity.getType()));
		assertTrue(Arrays.asList(identity.getAvailableOrigins()).contains(identity.getOrigin()));
		assertTrue(Arrays.asList(identity.getAvailableHierarchicalLevel()).contains(identity.getHierarchicalLevel()));
	}

	@Test
	public void storedIdentitiesAreKeptInTheIdentitiesFile() throws Exception {
		signIn("alice", true, ALICE, "alice-secret");
		api.authenticateWithMsisdnAndPasword("bob", true, BOB, "mobile-secret");
		events.await("bob");

		assertEquals(BOB, api.getLastStoredIdentity().getMsisdn());
		assertEquals("U-1001", api.getStoredIdentity(ALICE).getUserId());
		// Most recent first: BOB, who signed in after ALICE, leads the list.
		assertArrayEquals(new String[] {BOB, ALICE}, api.getEmailsOrTelsOfStoredIdentities());

		forget("storedIdentities");
		// Only the in-memory list was cleared, so the new api must reload both entries, in order,
		// from the identities file.
		LowLevelAuthenticationUsingVolley restarted = new LowLevelAuthenticationUsingVolley(app, configuration);
		assertArrayEquals(new String[] {BOB, ALICE}, restarted.getEmailsOrTelsOfStoredIdentities());
		assertEquals(BOB, restarted.getLastStoredIdentity().getMsisdn());
	}

	@Test
	public void signOutAndRemoveStoredIdentities() throws Exception {
		signIn("alice", true, ALICE, "alice-secret");
		api.authenticateWithMsisdnAndPasword("bob", true, BOB, "mobile-secret");
		events.await("bob");

		// Returns true when an identity was removed, and it also signs out the current session.
		assertTrue(api.signOutAndRemoveLastStoredIdentity());
		assertNull(api.getCurrentIdentity());
		assertArrayEquals(new String[] {ALICE}, api.getEmailsOrTelsOfStoredIdentities());

		assertTrue(api.removeStoredIdentity("Alice@example.org"));
		// Removal ignores case, so the second call finds nothing and returns false.
		assertFalse(api.removeStoredIdentity(ALICE));
		// With no identities left the list is null, not empty.
		assertNull(api.getEmailsOrTelsOfStoredIdentities());
		assertFalse(api.signOutAndRemoveLastStoredIdentity());
	}

	@Test
	public void shutdownReleasesTheCurrentSessionOnly() throws Exception {
		signIn("alice", true, ALICE, "alice-secret");

		api.shutdownAndReleaseCurrentAuthenticationSession();

		assertNull(api.getCurrentIdentity());
		assertEquals(ALICE, api.getLastStoredIdentity().getEmail());
	}

	@Test
	public void cancelledRequestNeverReachesItsListener() throws Exception {
		api.authenticateWithEmailAndPassword("cancelled", true, ALICE, "alice-secret");
		// The cancelled request's answer must never be delivered. After the next sign-in, the
		// sleep and one more looper drain give a late callback time to land in heard.
		api.cancelOngoingAuthenticationRequest("cancelled");

		assertEquals("success", signIn("next", true, ALICE, "alice-secret"));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("next success"), events.heard);
	}

	@Test
	public void listenersAndApiVersion() throws Exception {
		Recorder other = new Recorder();
		api.addListener(other);
		// Only the other Recorder hears the sign-in below.
		api.removeListener(events);

		api.authenticateWithEmailAndPassword("listeners", true, ALICE, "alice-secret");
		assertEquals("success", other.await("listeners"));
		assertTrue(events.heard.isEmpty());

		// The version is the application's package versionName, and a new api is built after the
		// change.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
		assertEquals("2.5", new LowLevelAuthenticationUsingVolley(app, configuration).getLowLevelApiVersion());
	}

	@Test
	public void missingMandatoryFieldFailsTheSignIn() throws Exception {
		// This account's answer lacks uid, so the sign-in fails naming that field, and nothing
		// becomes current or stored.
		assertEquals("failure: Mandatory field missing :uid", signIn("partial", true, "dave@example.org", "dave-secret"));
		assertNull(api.getCurrentIdentity());
		assertNull(api.getEmailsOrTelsOfStoredIdentities());
	}

	@Test
	public void reauthenticationAnsweredWithAnotherUserIdFails() throws Exception {
		signIn("alice", true, ALICE, "alice-secret");
		((LowLevelAuthenticationIdentityImpl) api.getLastStoredIdentity()).setUserId("U-9999");

		api.authenticateWithLastStoredIdentity("again");

		assertTrue(events.await("again").startsWith("failure: wrong userID:"));
		assertNull(api.getCurrentIdentity());
	}

	@Test
	public void wtCvtAsksForTheSessionKindThatWctAnswers() throws Exception {
		api.authenticateImplicitlyWithMobile("session", false);
		events.await("session");
		// Session-only implicit asks 1, long-term implicit 2 and long-term password 4; a
		// stored-identity replay sends no wt-cvt, and the answer's wct still reads 4.
		assertEquals("1", server.lastRequest().get("wt-cvt"));
		// A session-only identity has no expiry date and is not stored under its msisdn.
		assertNull(api.getCurrentIdentity().getCookieExpiryDate());
		assertNull(api.getStoredIdentity("33698765432"));

		api.authenticateImplicitlyWithMobile("implicit", true);
		events.await("implicit");
		assertEquals("2", server.lastRequest().get("wt-cvt"));

		signIn("long", true, ALICE, "alice-secret");
		assertEquals("4", server.lastRequest().get("wt-cvt"));
		assertEquals("4", api.getCurrentIdentity().getRawWassupValue("wct"));

		api.authenticateWithLastStoredIdentity("replay");
		events.await("replay");
		assertNull(server.lastRequest().get("wt-cvt"));
		assertEquals("4", api.getCurrentIdentity().getRawWassupValue("wct"));
	}

	@Test
	public void expiryIsTheServersWvdOrTwoMonthsForImplicitLongTermSessions() throws Exception {
		signIn("alice", true, ALICE, "alice-secret");
		SimpleDateFormat wvd = new SimpleDateFormat("yyyyMMddHHmmss");
		wvd.setTimeZone(TimeZone.getTimeZone("GMT"));
		LowLevelAuthenticationIdentity alice = api.getCurrentIdentity();
		// wvd is read as a GMT yyyyMMddHHmmss instant, and the identity's expiry is that instant
		// in the default date-time format.
		assertEquals(DateFormat.getDateTimeInstance().format(wvd.parse(alice.getRawWassupValue("wvd"))), alice.getCookieExpiryDate());

		api.authenticateImplicitlyWithMobile("implicit", true);
		events.await("implicit");
		Calendar twoMonths = Calendar.getInstance();
		twoMonths.add(Calendar.MONTH, 2);
		long expiry = DateFormat.getDateTimeInstance().parse(api.getCurrentIdentity().getCookieExpiryDate()).getTime();
		// Long-term implicit sessions expire two months from now; the one-minute tolerance covers
		// the time between the sign-in and this Calendar.
		assertTrue(Math.abs(expiry - twoMonths.getTimeInMillis()) < 60000);
	}

	@Test
	public void mergedInternetAccountReplacesItsStoredMobileIdentity() throws Exception {
		signIn("alice", true, ALICE, "alice-secret");
		api.authenticateWithMsisdnAndPasword("bob", true, BOB, "mobile-secret");
		events.await("bob");

		// the server answers ucs 2 (merged) with uidpm naming the mobile identity's user id
		assertEquals("success", signIn("carol", true, "carol@example.org", "carol-secret"));

		// BOB's stored mobile identity is gone, the merged e-mail identity comes first, and ALICE
		// stays.
		assertArrayEquals(new String[] {"carol@example.org", ALICE}, api.getEmailsOrTelsOfStoredIdentities());
	}

	@Test
	public void unknownPlatformFallsBackToProdFr() throws Exception {
		configuration.setAuthenticationPlatform(LowLevelAuthenticationConfiguration.PROD_COM);
		// An unknown name replaces even an earlier valid choice with PROD_FR.
		configuration.setAuthenticationPlatform("nowhere");
		assertEquals(LowLevelAuthenticationConfiguration.PROD_FR, configuration.getAuthenticationPlatform());

		signIn("fallback", true, ALICE, "alice-secret");

		assertEquals("login.site-a.example", server.lastRequest().get("host"));
	}
}
