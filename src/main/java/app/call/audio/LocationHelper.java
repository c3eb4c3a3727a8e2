/*
 * Looks up the device's last known location through Google Play services and stores a readable
 * place name for it in DeviceInfo under location. requestLastLocation first checks that Play
 * services are usable, clears the stored location, and then asks the fused location client. A
 * non-null result goes to GeocodeTask, which reverse-geocodes on a background thread and writes
 * the name on the main thread. A failure at any step leaves the location cleared.
 */
package app.call.audio;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.live.settings.DeviceInfo;

/**
 * Helper class to obtain device location via Google Play Services.
 */
public class LocationHelper {

    private static final String TAG = LocationHelper.class.getName();
    /**
     * Replaced on each request; only the latest client is kept.
     */
    private static FusedLocationProviderClient locationClient;

    /**
     * Check that the device has a version of Google Play services that
     * suports this class.
     *
     * @return true if the device supports Google Play services to obtain location.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        Log.i(TAG, "Google Play services result code:" + apiAvailability.getErrorString(resultCode));
        // Any result other than SUCCESS, such as services missing or needing an update, counts as
        // unavailable.
        return (resultCode == ConnectionResult.SUCCESS);
    }

    /**
     * Requests the last known location and attempts to resolve
     * that location to an address via reverse geocoding if the service is available.
     */
    public static void requestLastLocation(final Activity activity) {
        // Returns before clearing, so a location stored earlier is kept when Play services are
        // unavailable.
        if (!isPlayServicesAvailable(activity)) {
            return;
        }
        DeviceInfo.clear("location");
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        // The listeners are tied to the activity, so they are dropped when it stops.
        locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(final Location loc) {
                // A null location, as when none has been recorded yet, ends the request with the
                // stored location still cleared.
                if (loc == null) {
                    Log.w(TAG, "getLastLocation: onSuccess,but location is null");
                    return;
                }
                if (!Geocoder.isPresent()) {
                    Log.w(TAG, "getLastLocation: onSuccess,but no Geocoder available");
                    return;
                }
                // Reverse geocoding can block on the network, so it runs on the shared thread pool
                // rather than the main thread or the serial default executor.
                new GeocodeTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loc);
            }
        }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "getLastLocation: onFailure", e);
            }
        });

    }

    /**
     * AsyncTask that converts a Location object to a readable address string.
     */
    private static class GeocodeTask extends AsyncTask<Location, Void, String> {

        private final String tag = GeocodeTask.class.getCanonicalName();
        private Context context;

        private GeocodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Location... locs) {
            Location location = locs[0];
            // Place names come back in English, whatever the device language.
            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
            List<Address> addresses = null;

            try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1 /* num addresses */);
            } catch (IOException e) {
                Log.e(tag, "The service is not available.", e);
            } catch (IllegalArgumentException e) {
                Log.e(tag, "Invalid latitude or longitude used. " +
                        "Latitude = " + location.getLatitude() + ", " +
                        "Longitude = " + location.getLongitude(), e);
            }

            if (addresses == null || addresses.size() == 0) {
                Log.e(tag, "No address found");
            } else {
                // build the address from its parts
                Address address = addresses.get(0);
                // Example: locality Lyon, admin area Rhône and country France give
                // Lyon,Rhône,France; without a country the text ends in a comma. If all three
                // parts are empty the string is empty, and nothing is stored.
                StringBuffer addressFragments = new StringBuffer();
                if (!TextUtils.isEmpty(address.getLocality())) {
                    addressFragments.append(address.getLocality());
                    addressFragments.append(",");
                }
                if (!TextUtils.isEmpty(address.getAdminArea())) {
                    addressFragments.append(address.getAdminArea());
                    addressFragments.append(",");
                }
                if (!TextUtils.isEmpty(address.getCountryName())) {
                    addressFragments.append(address.getCountryName());
                }
                Log.i(tag, "Address found");
                return addressFragments.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String address) {
            // A null or empty result stores nothing, so the location stays as the request cleared
            // it.
            if (!TextUtils.isEmpty(address)) {
                DeviceInfo.set("location", address);
                Log.i(tag, "Geolocation :" + address);
            }
        }
    }
}
