/*
 * Exercises SimCardAuthenticationManagerImpl over the binder of a SimServiceStandIn built with a
 * card kind and a secret. Tests check the card type, the lengths and repeatability of the GSM and
 * AKA results, and how each error reply becomes its exception. grantPermission gives the app the
 * service's permission before every test, and tests deny it midway to reach SecurityException. A
 * null kind gives a card that is not ready, and a null binder makes every call fail.
 */
package com.orange.authentication.simcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.orange.authentication.simcard.SimCardAuthenticationManager.SimCardType;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import simservice.SimServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SimCardAuthenticationManagerImplTest {

	private static final byte[] SECRET = "card secret".getBytes();
	/**
	 * Two 16-byte challenges with different fill bytes, so results can be compared across
	 * challenges.
	 */
	private static final byte[] RAND = new byte[16];
	private static final byte[] OTHER_RAND = new byte[16];
	static {
		Arrays.fill(RAND, (byte) 7);
		Arrays.fill(OTHER_RAND, (byte) 9);
	}

	private Application app;

	@Before
	public void grantPermission() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(SimServiceStandIn.PERMISSION);
	}

	/**
	 * Each call builds its own service, so managers made here share no state.
	 */
	private SimCardAuthenticationManagerImpl manager(SimCardType kind, byte[] secret) {
		return new SimCardAuthenticationManagerImpl(new SimServiceStandIn(app, kind, secret).binder());
	}

	@Test
	public void simCardTypeIsTheCardsKindOrError() {
		assertEquals(SimCardType.USIM, manager(SimCardType.USIM, SECRET).getSimCardType());
		assertEquals(SimCardType.SIM, manager(SimCardType.SIM, SECRET).getSimCardType());
		assertEquals(SimCardType.ERROR, manager(null, SECRET).getSimCardType());

		shadowOf(app).denyPermissions(SimServiceStandIn.PERMISSION);
		// With the permission denied, the type query throws instead of returning ERROR.
		assertThrows(SecurityException.class, () -> manager(SimCardType.USIM, SECRET).getSimCardType());
	}

	@Test
	public void gsmAuthenticationGivesSresAndKcOfTheRand() throws Exception {
		SimCardAuthenticationManager sim = manager(SimCardType.SIM, SECRET);

		GsmAuthenticationResult result = sim.gsmAuthentication(RAND);

		// SRES is 4 bytes and Kc 8 bytes; the same RAND repeats the SRES, while another RAND or
		// another secret changes the values.
		assertEquals(4, result.getSres().length);
		assertEquals(8, result.getKc().length);
		assertArrayEquals(result.getSres(), sim.gsmAuthentication(RAND).getSres());
		assertFalse(Arrays.equals(result.getSres(), sim.gsmAuthentication(OTHER_RAND).getSres()));
		assertFalse(Arrays.equals(result.getKc(), manager(SimCardType.SIM, "other".getBytes()).gsmAuthentication(RAND).getKc()));
	}

	@Test
	public void akaAuthenticationGivesResCkIkThenAutsForAReplayedAutn() throws Exception {
		SimCardAuthenticationManager usim = manager(SimCardType.USIM, SECRET);
		// AUTN for sequence number 5.
		byte[] autn = SimServiceStandIn.autn(SECRET, RAND, 5);

		AkaAuthenticationResult result = usim.akaAuthentication(RAND, autn);

		assertEquals(8, result.getRes().length);
		assertEquals(16, result.getCk().length);
		assertEquals(16, result.getIk().length);
		assertFalse(Arrays.equals(result.getCk(), result.getIk()));

		// The card already accepted this AUTN, so a second use throws instead of answering.
		SynchronisationFailureException replay = assertThrows(SynchronisationFailureException.class,
				() -> usim.akaAuthentication(RAND, autn));
		assertEquals(14, replay.getAuts().length);
		// the AUTS starts with the card's sequence number, the last one it accepted
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 5}, Arrays.copyOf(replay.getAuts(), 6));

		// The next sequence number, 6, is accepted again after the synchronisation failure.
		assertNotNull(usim.akaAuthentication(RAND, SimServiceStandIn.autn(SECRET, RAND, 6)).getRes());
	}

	@Test
	public void serviceIsReadyWithItsBinder() {
		assertTrue(manager(SimCardType.USIM, SECRET).isServiceReady());
	}

	@Test
	public void gsmErrorCodesBecomeTheirExceptions() {
		SimCardAuthenticationManager sim = manager(SimCardType.SIM, SECRET);
		assertThrows(NullPointerException.class, () -> sim.gsmAuthentication(null));
		// A 3-byte RAND has the wrong length.
		assertThrows(IllegalArgumentException.class, () -> sim.gsmAuthentication(new byte[3]));
		assertThrows(SimNotReadyException.class, () -> manager(null, SECRET).gsmAuthentication(RAND));
		assertThrows(ServiceFailureException.class, () -> manager(SimCardType.SIM, new byte[0]).gsmAuthentication(RAND));

		shadowOf(app).denyPermissions(SimServiceStandIn.PERMISSION);
		assertThrows(SecurityException.class, () -> sim.gsmAuthentication(RAND));
	}

	@Test
	public void akaErrorCodesBecomeTheirExceptions() {
		SimCardAuthenticationManager usim = manager(SimCardType.USIM, SECRET);
		byte[] autn = SimServiceStandIn.autn(SECRET, RAND, 1);
		assertThrows(NullPointerException.class, () -> usim.akaAuthentication(RAND, null));
		// A 15-byte AUTN has the wrong length.
		assertThrows(IllegalArgumentException.class, () -> usim.akaAuthentication(RAND, new byte[15]));
		assertThrows(SimNotReadyException.class, () -> manager(null, SECRET).akaAuthentication(RAND, autn));
		// A SIM-kind card has no AKA authentication.
		assertThrows(NoSuchAuthenticationException.class, () -> manager(SimCardType.SIM, SECRET).akaAuthentication(RAND, autn));
		// An AUTN made with a key that is not the card's makes the card reject the network.
		assertThrows(UserAuthenticationRejectException.class,
				() -> usim.akaAuthentication(RAND, SimServiceStandIn.autn("network's wrong key".getBytes(), RAND, 1)));
		assertThrows(ServiceFailureException.class, () -> manager(SimCardType.USIM, new byte[0]).akaAuthentication(RAND, autn));

		shadowOf(app).denyPermissions(SimServiceStandIn.PERMISSION);
		assertThrows(SecurityException.class, () -> usim.akaAuthentication(RAND, autn));
	}

	@Test
	public void nullBinderIsNotReadyAndEveryCallFails() {
		// With no binder the manager is never ready: the type reads ERROR and both authentications
		// throw ServiceFailureException.
		SimCardAuthenticationManagerImpl none = new SimCardAuthenticationManagerImpl(null);

		assertFalse(none.isServiceReady());
		assertEquals(SimCardType.ERROR, none.getSimCardType());
		assertThrows(ServiceFailureException.class, () -> none.gsmAuthentication(RAND));
		assertThrows(ServiceFailureException.class, () -> none.akaAuthentication(RAND, RAND));
	}
}
