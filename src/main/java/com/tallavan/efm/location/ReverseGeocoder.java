package com.tallavan.efm.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;

import com.tallavan.efm.network.NetworkActivityWorker;
import com.tallavan.efm.util.Tools;

import java.util.List;
import java.util.Locale;

/**
 * Provides reverse geocoding to obtain street address for a given location.
 */
public abstract class ReverseGeocoder {

    /**
     * Handler() binds to the Looper of the thread that first loads this class, and listener
     * callbacks run on that thread. If that thread has no Looper, class initialization throws.
     */
    private static Handler handler = new Handler();

    /**
     * Listener to receive the string address. The address may be an empty string if the address
     * can not be obtained.
     */
    public interface ReverseGeocodeListener {

        void onAddressObtained(String address);
    }

    /**
     * Initiates reverse geocoding of the specified location.
     *
     * @param context  - application context
     * @param location - location to get the address from
     * @param listener - listener to receive the resulting address string
     */
    public static void reverseGeocode(final Context context, final Location location,
            final ReverseGeocodeListener listener) {
        // The Geocoder lookup can block on network I/O, so it runs on the shared worker executor
        // rather than the caller's thread.
        NetworkActivityWorker.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // Obtain address from this location
                Geocoder geocoder = new Geocoder(context, Locale.US);
                // The result stays empty when there is no match or the lookup throws, so the
                // listener is still called exactly once.
                String address = "";
                try {
                    List<Address> list = geocoder.getFromLocation(location.getLatitude(),
                            location.getLongitude(), 1);
                    // A null list throws here, and the catch below swallows it, leaving the
                    // address empty.
                    if (list.size() >= 1) {
                        Address foundAddress = list.get(0);
                        address = Tools.formatAddress(foundAddress);
                    }
                } catch (Exception ignore) {
                }

                // Return result
                final String finalAddress = address;
                // Posting back through the handler delivers the result on the handler's thread,
                // not on the worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAddressObtained(finalAddress);
                    }
                });
            }
        });
    }
}
