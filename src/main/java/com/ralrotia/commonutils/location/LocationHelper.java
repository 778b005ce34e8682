package com.ralrotia.commonutils.location;

import android.content.Context;
import android.os.Looper;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

/**
 * One-shot location through the Tencent location SDK. withAddress asks for the province and city
 * as well as the coordinates. The last fix is kept for getLastLocation; the callback, which may be
 * null, runs on the main thread.
 */
public class LocationHelper {
    private static final LocationHelper instance = new LocationHelper();

    private TencentLocation lastLocation;

    public interface LocationCallback {
        void onResult(boolean isSuccessful, TencentLocation location);
    }

    public static LocationHelper getInstance() {
        return instance;
    }

    public void requestLocation(Context context, boolean withAddress, LocationCallback callback) {
        TencentLocationRequest request = TencentLocationRequest.create();
        request.setRequestLevel(withAddress ? TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA
                : TencentLocationRequest.REQUEST_LEVEL_GEO);
        TencentLocationManager.getInstance(context).requestSingleFreshLocation(request, new TencentLocationListener() {
            @Override
            public void onLocationChanged(TencentLocation location, int error, String reason) {
                boolean ok = error == TencentLocation.ERROR_OK && location != null;
                if (ok) {
                    lastLocation = location;
                }
                if (callback != null) {
                    callback.onResult(ok, location);
                }
            }

            @Override
            public void onStatusUpdate(String name, int status, String desc) {
            }
        }, Looper.getMainLooper());
    }

    /**
     * Null until a location has been found.
     */
    public TencentLocation getLastLocation() {
        return lastLocation;
    }
}
