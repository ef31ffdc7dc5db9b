package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.orange.authentication.simcard.AkaAuthenticationResult;
import com.orange.authentication.simcard.GsmAuthenticationResult;
import com.orange.authentication.simcard.SimCardAuthenticationManager;
import com.orange.authentication.simcard.SimCardAuthenticationManager.SimCardType;
import com.orange.authentication.simcard.SimCardAuthenticationManagerImpl;
import com.orange.authentication.simcard.SynchronisationFailureException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import simservice.SimServiceStandIn;

/**
 * An app's part with 002_simcard: it holds the permission, gets the SIM service's binder (here
 * the stand-in's), and authenticates with the card.
 */
@RunWith(RobolectricTestRunner.class)
public class SimCardExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before any call, because every service method checks this permission first and
		// otherwise answers with a denial.
		shadowOf(app).grantPermissions(SimServiceStandIn.PERMISSION);
		byte[] secret = "example card secret".getBytes("UTF-8");
		SimServiceStandIn service = new SimServiceStandIn(app, SimCardType.USIM, secret);

		SimCardAuthenticationManager sim = new SimCardAuthenticationManagerImpl(service.binder());
		System.out.println("card type: " + sim.getSimCardType());

		// Sixteen ASCII characters give the 16-byte RAND the service requires.
		byte[] rand = "0123456789abcdef".getBytes("UTF-8");
		GsmAuthenticationResult gsm = sim.gsmAuthentication(rand);
		System.out.println("GSM  SRES=" + hex(gsm.getSres()) + " Kc=" + hex(gsm.getKc()));

		// Sequence number 1 is above the service's starting value of 0, so the first AKA passes
		// the freshness check.
		byte[] autn = SimServiceStandIn.autn(secret, rand, 1);
		AkaAuthenticationResult aka = sim.akaAuthentication(rand, autn);
		System.out.println("AKA  RES=" + hex(aka.getRes()) + " CK=" + hex(aka.getCk()) + " IK=" + hex(aka.getIk()));

		// This replays the same AUTN, whose sequence number 1 is no longer above the last one
		// accepted, so this call is expected to throw. If it returned instead, nothing would be
		// printed.
		try {
			sim.akaAuthentication(rand, autn);
		} catch (SynchronisationFailureException replayed) {
			System.out.println("replayed AUTN: synchronisation failure, AUTS=" + hex(replayed.getAuts()));
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02x", b));
		return text.toString();
	}
}
