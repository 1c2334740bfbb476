/*
 * Replaces the platform Geocoder in tests: each reverse lookup ignores position and limit and
 * returns a copy of the shared list, which AppTest fills and clears.
 */
package com.tallavan.efm;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder, played by the test: every lookup finds the addresses set here. */
@Implements(Geocoder.class)
public class GeocoderShadow {
	static List<Address> addresses = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return new ArrayList<Address>(addresses);
	}
}
