package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationApi;
import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationIdentity;
import com.orange.authentication.lowLevelApi.api.LowLevelAuthenticationListener;
import com.orange.authentication.lowLevelApi.impl.LowLevelAuthenticationConfigurationImpl;
import com.orange.authentication.lowLevelApi.impl.LowLevelAuthenticationUsingVolley;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signinserver.SignInServerStandIn;

/**
 * An app's part with 001_lowLevelApi: it signs in with an e-mail and password against the sign-in
 * server (here the stand-in, which start() also points this JVM's proxy and trust settings at),
 * reads the identity, signs in again with the stored identity, and signs out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {

	/**
	 * Keys that got any answer, success or failure alike, so await ends on either one. A key that
	 * is never answered makes await throw.
	 */
	private final Set<String> answered = new HashSet<>();

	@Test
	public void run() throws Exception {
		SignInServerStandIn.start();

		LowLevelAuthenticationConfigurationImpl configuration = new LowLevelAuthenticationConfigurationImpl();
		configuration.setServiceId("EXAMPLE");
		LowLevelAuthenticationApi api = new LowLevelAuthenticationUsingVolley(RuntimeEnvironment.getApplication(), configuration);
		api.addListener(new LowLevelAuthenticationListener() {
			public void onAuthenticationSuccess(String key) {
				System.out.println(key + ": signed in");
				answered.add(key);
			}

			public void onAuthenticationFailure(String key, String errorCode) {
				System.out.println(key + ": failed, " + errorCode);
				answered.add(key);
			}
		});

		// The first string is only a key that comes back in the listener calls, so it must match
		// the string later passed to await.
		api.authenticateWithEmailAndPassword("e-mail sign-in", true, "alice@example.org", "alice-secret");
		await("e-mail sign-in");
		LowLevelAuthenticationIdentity identity = api.getCurrentIdentity();
		System.out.println("  type=" + identity.getType() + " origin=" + identity.getOrigin()
				+ " login=" + identity.getUserGivenLogin() + " name=" + identity.getDisplayName());
		System.out.println("  email=" + identity.getEmail() + " userId=" + identity.getUserId()
				+ " segment=" + identity.getCommercialSegment() + " level=" + identity.getHierarchicalLevel());
		System.out.println("  cookie " + identity.getCookieName() + "=" + identity.getCookieValue()
				+ " domain=" + identity.getCookieDomain() + " expires=" + identity.getCookieExpiryDate());
		System.out.println("stored identities: " + Arrays.toString(api.getEmailsOrTelsOfStoredIdentities()));

		api.authenticateWithLastStoredIdentity("stored identity sign-in");
		await("stored identity sign-in");
		System.out.println("  email=" + api.getCurrentIdentity().getEmail() + " new cookie=" + api.getCurrentIdentity().getCookieValue());

		// Concatenation is evaluated left to right, so sign-out runs before the second list is
		// built, and the printed list shows the state after sign-out.
		System.out.println("signed out: " + api.signOutAndRemoveLastStoredIdentity()
				+ ", stored identities: " + Arrays.toString(api.getEmailsOrTelsOfStoredIdentities()));
	}

	/** Volley answers on the main looper, which runs here when idled. */
	private void await(String key) throws InterruptedException {
		// Polls every 5 ms for up to 30,000 ms. Each pass idles the main looper once, which runs
		// any answers posted so far.
		for (long end = System.currentTimeMillis() + 30000; !answered.contains(key) && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
		// Checked again because the loop also ends on timeout. A late answer, or a key that was
		// never requested, fails the test here.
		if (!answered.contains(key))
			throw new AssertionError("no answer for " + key);
	}
}
