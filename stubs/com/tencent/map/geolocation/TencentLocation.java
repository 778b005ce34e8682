// Stand-in for the Tencent location SDK (com.tencent.map.geolocation), which no registry serves:
// a position, with the province and city where they are known.
package com.tencent.map.geolocation;

public interface TencentLocation {
    int ERROR_OK = 0;
    int ERROR_UNKNOWN = 404;

    double getLatitude();

    double getLongitude();

    String getProvince();

    String getCity();
}
