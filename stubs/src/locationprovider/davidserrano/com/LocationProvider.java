// Stand-in for the unserved library locationprovider.davidserrano.com (LocationProvider): reads
// Android's LocationManager (GPS and network providers) and reports one position.
package locationprovider.davidserrano.com;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class LocationProvider {

    public interface LocationCallback {
        void locationServicesNotEnabled();

        void updateLocationInBackground(float latitude, float longitude);

        void networkListenerInitialised();

        void locationRequestStopped();

        void onNewLocationAvailable(float latitude, float longitude);
    }

    private final Context context;
    private final LocationCallback callback;
    private LocationManager locationManager;
    private LocationListener locationListener;

    private LocationProvider(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Delivers the last known position at once if there is one, else listens on every enabled
     * provider and delivers the first fix, then stops listening.
     */
    public void requestLocation() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.locationServicesNotEnabled();
            return;
        }
        List<String> providers = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        if (providers.isEmpty()) {
            callback.locationServicesNotEnabled();
            return;
        }
        for (String provider : providers) {
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                callback.onNewLocationAvailable((float) last.getLatitude(), (float) last.getLongitude());
                return;
            }
        }
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationManager.removeUpdates(this);
                locationListener = null;
                callback.onNewLocationAvailable((float) location.getLatitude(), (float) location.getLongitude());
                callback.locationRequestStopped();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                callback.networkListenerInitialised();
            }
        }
    }

    public static class Builder {
        private Context context;
        private LocationCallback callback;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setListener(LocationCallback callback) {
            this.callback = callback;
            return this;
        }

        public LocationProvider create() {
            return new LocationProvider(context, callback);
        }
    }
}
