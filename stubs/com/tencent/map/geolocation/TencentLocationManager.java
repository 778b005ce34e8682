// Stand-in for the Tencent location SDK (com.tencent.map.geolocation), which no registry serves:
// it hands on to the platform: the freshest last-known fix of the LocationManager's providers,
// with province and city from the platform Geocoder when the request asks for them and it has them.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class TencentLocationManager {
    private static TencentLocationManager instance;
    private final Context context;

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TencentLocationManager(context);
        }
        return instance;
    }

    /** 0: asked; the answer comes to listener on looper (the main looper when null). */
    public int requestSingleFreshLocation(TencentLocationRequest request, TencentLocationListener listener, Looper looper) {
        Location best = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                try {
                    Location fix = manager.getLastKnownLocation(provider);
                    if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                        best = fix;
                    }
                } catch (SecurityException e) {
                    // no location permission: no fix from this provider
                }
            }
        }
        Fix answer = null;
        if (best != null) {
            answer = new Fix(best.getLatitude(), best.getLongitude());
            if (request != null && request.getRequestLevel() >= TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA && Geocoder.isPresent()) {
                try {
                    List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(answer.latitude, answer.longitude, 1);
                    if (found != null && !found.isEmpty()) {
                        answer.province = found.get(0).getAdminArea();
                        answer.city = found.get(0).getLocality();
                    }
                } catch (IOException e) {
                    // no address for this fix
                }
            }
        }
        Fix result = answer;
        new Handler(looper == null ? Looper.getMainLooper() : looper).post(() -> {
            if (result == null) {
                listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, "no location fix");
            } else {
                listener.onLocationChanged(result, TencentLocation.ERROR_OK, "OK");
            }
        });
        return 0;
    }

    private static final class Fix implements TencentLocation {
        final double latitude;
        final double longitude;
        String province = "";
        String city = "";

        Fix(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public String getProvince() {
            return province;
        }

        @Override
        public String getCity() {
            return city;
        }
    }
}
