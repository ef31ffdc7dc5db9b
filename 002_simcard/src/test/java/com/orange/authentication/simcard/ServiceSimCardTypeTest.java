/*
 * Checks that a ServiceSimCardType built from only an error code and a message survives a Parcel
 * round trip.
 */
package com.orange.authentication.simcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceSimCardTypeTest {

	@Test
	public void errorOnlyReplyCrossesAParcelWithNoType() {
		Parcel parcel = Parcel.obtain();
		new ServiceSimCardType(ServiceSimCardType.Error.INTERNAL_ERR, "card removed").writeToParcel(parcel, 0);
		// Rewinds the parcel so that the read starts at the first written value.
		parcel.setDataPosition(0);

		ServiceSimCardType read = ServiceSimCardType.CREATOR.createFromParcel(parcel);

		assertEquals(ServiceSimCardType.Error.INTERNAL_ERR, read.getError());
		assertEquals("card removed", read.getErrorMessage());
		// The type was never set, so it stays null after the trip.
		assertNull(read.getSimCardType());
	}
}
