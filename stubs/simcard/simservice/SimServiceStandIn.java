/*
 * STAND-IN, not the real service: a plain replacement for the phone's SIM authentication service
 * (a device, which is not rebuilt here). It holds a card kind (or none), a secret and the last
 * accepted sequence number, and computes every answer from its input with a keyed hash
 * (HMAC-SHA256), so that each error code of the service can occur. Clients get it through a plain
 * Binder that forwards transact, so calls cross as Parcels as they do between processes.
 */
package simservice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.orange.authentication.simcard.ISimCardAuthenticationService;
import com.orange.authentication.simcard.ServiceAkaAuthenticationResult;
import com.orange.authentication.simcard.ServiceGsmAuthenticationResult;
import com.orange.authentication.simcard.ServiceSimCardType;
import com.orange.authentication.simcard.SimCardAuthenticationManager.SimCardType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SimServiceStandIn extends ISimCardAuthenticationService.Stub {

	public static final String PERMISSION = "com.orange.permission.SIMCARD_AUTHENTICATION";

	private static final int RAND_LENGTH = 16;
	private static final int AUTN_LENGTH = 16;
	private static final int SQN_LENGTH = 6;
	private static final int AMF_LENGTH = 2;
	private static final int MAC_LENGTH = 8;
	private static final byte[] AMF = {(byte) 0x80, 0x00};

	private final Context context;
	private final SimCardType cardKind;
	private final byte[] secret;
	private long lastSequenceNumber;

	/**
	 * @param context whose caller's permission is checked
	 * @param cardKind SIM or USIM, or null when the phone holds no card
	 * @param secret the key shared by the card and the network
	 */
	public SimServiceStandIn(Context context, SimCardType cardKind, byte[] secret) {
		this.context = context;
		this.cardKind = cardKind;
		this.secret = secret;
	}

	/**
	 * The binder a client gets when it binds the service.
	 */
	public IBinder binder() {
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return SimServiceStandIn.this.transact(code, data, reply, flags);
			}
		};
	}

	/**
	 * The network's side: an AUTN (SQN, AMF, MAC) for a RAND and a sequence number.
	 */
	public static byte[] autn(byte[] secret, byte[] rand, long sequenceNumber) {
		byte[] sqn = sequenceNumberBytes(sequenceNumber);
		byte[] mac = keyedHash(secret, "MAC", rand, sqn, AMF);
		return concat(sqn, AMF, Arrays.copyOf(mac, MAC_LENGTH));
	}

	@Override
	public ServiceSimCardType getSimCardType() {
		if (!permitted())
			return new ServiceSimCardType(ServiceSimCardType.Error.PERM_DENIED, null);
		if (cardKind == null)
			return new ServiceSimCardType(ServiceSimCardType.Error.INTERNAL_ERR, "no SIM card");
		return new ServiceSimCardType(cardKind);
	}

	@Override
	public ServiceGsmAuthenticationResult gsmAuthentication(byte[] rand) {
		if (!permitted())
			return new ServiceGsmAuthenticationResult(ServiceGsmAuthenticationResult.Error.PERM_DENIED, null);
		if (rand == null)
			return new ServiceGsmAuthenticationResult(ServiceGsmAuthenticationResult.Error.NULL_POINTER_EX, "rand is null");
		if (rand.length != RAND_LENGTH)
			return new ServiceGsmAuthenticationResult(ServiceGsmAuthenticationResult.Error.ILLEGAL_ARG_EX, "rand must be " + RAND_LENGTH + " bytes");
		if (cardKind == null)
			return new ServiceGsmAuthenticationResult(ServiceGsmAuthenticationResult.Error.SIM_NOT_READY_EX, null);
		try {
			byte[] hash = keyedHash(secret, "GSM", rand);
			return new ServiceGsmAuthenticationResult(Arrays.copyOf(hash, 4), Arrays.copyOfRange(hash, 4, 12));
		} catch (RuntimeException e) {
			return new ServiceGsmAuthenticationResult(ServiceGsmAuthenticationResult.Error.INTERNAL_ERR, e.getMessage());
		}
	}

	@Override
	public ServiceAkaAuthenticationResult akaAuthentication(byte[] rand, byte[] autn) {
		if (!permitted())
			return new ServiceAkaAuthenticationResult(ServiceAkaAuthenticationResult.Error.PERM_DENIED, null);
		if (rand == null || autn == null)
			return new ServiceAkaAuthenticationResult(ServiceAkaAuthenticationResult.Error.NULL_POINTER_EX, "rand and autn are required");
		if (rand.length != RAND_LENGTH || autn.length != AUTN_LENGTH)
			return new ServiceAkaAuthenticationResult(ServiceAkaAuthenticationResult.Error.ILLEGAL_ARG_EX, "rand and autn must be " + RAND_LENGTH + " bytes");
		if (cardKind == null)
			return new ServiceAkaAuthenticationResult(ServiceAkaAuthenticationResult.Error.SIM_NOT_READY_EX, null);
		if (cardKind != SimCardType.USIM)
			return new ServiceAkaAuthenticationResult(ServiceAkaAuthenticationResult.Error.NO_SUCH_AUTH_EX, null);
		try {
			byte[] sqn = Arrays.copyOf(autn, SQN_LENGTH);
			byte[] amf = Arrays.copyOfRange(autn, SQN_LENGTH, SQN_LENGTH + AMF_LENGTH);
			byte[] mac = Arrays.copyOfRange(autn, SQN_LENGTH + AMF_LENGTH, AUTN_LENGTH);
			if (!Arrays.equals(mac, Arrays.copyOf(keyedHash(secret, "MAC", rand, sqn, amf), MAC_LENGTH)))
				return new ServiceAkaAuthenticationResult(ServiceAkaAuthenticationResult.Error.USER_AUTH_REJECT_EX, null);

			long sequenceNumber = 0;
			for (byte b : sqn)
				sequenceNumber = (sequenceNumber << 8) | (b & 0xff);
			if (sequenceNumber <= lastSequenceNumber) {
				byte[] sqnMs = sequenceNumberBytes(lastSequenceNumber);
				byte[] macS = Arrays.copyOf(keyedHash(secret, "MACS", rand, sqnMs), MAC_LENGTH);
				return new ServiceAkaAuthenticationResult(concat(sqnMs, macS));
			}
			lastSequenceNumber = sequenceNumber;
			return new ServiceAkaAuthenticationResult(Arrays.copyOf(keyedHash(secret, "RES", rand), 8),
					Arrays.copyOf(keyedHash(secret, "CK", rand), 16), Arrays.copyOf(keyedHash(secret, "IK", rand), 16));
		} catch (RuntimeException e) {
			return new ServiceAkaAuthenticationResult(ServiceAkaAuthenticationResult.Error.INTERNAL_ERR, e.getMessage());
		}
	}

	private boolean permitted() {
		return context.checkCallingOrSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED;
	}

	private static byte[] sequenceNumberBytes(long sequenceNumber) {
		byte[] sqn = new byte[SQN_LENGTH];
		for (int i = SQN_LENGTH - 1; i >= 0; i--, sequenceNumber >>= 8)
			sqn[i] = (byte) sequenceNumber;
		return sqn;
	}

	/**
	 * HMAC-SHA256 of a label and the parts; an empty secret throws IllegalArgumentException.
	 */
	private static byte[] keyedHash(byte[] secret, String label, byte[]... parts) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			mac.update(label.getBytes(StandardCharsets.US_ASCII));
			for (byte[] part : parts)
				mac.update(part);
			return mac.doFinal();
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts)
			length += part.length;
		byte[] all = new byte[length];
		int at = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, all, at, part.length);
			at += part.length;
		}
		return all;
	}
}
