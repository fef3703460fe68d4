// Stand-in for the Baidu location SDK's BDLocation (closed SDK, no registry serves it).
package com.baidu.location;

public class BDLocation {
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String time;
    private final String cityCode;
    private final String city;

    BDLocation(int locType, double latitude, double longitude, String time, String cityCode, String city) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
        this.cityCode = cityCode;
        this.city = city;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTime() {
        return time;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getCity() {
        return city;
    }
}
