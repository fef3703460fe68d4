// Stand-in for the Baidu location SDK's LocationClientOption (closed SDK, no registry serves it).
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving
    }

    int scanSpan;

    public void setAddrType(String addrType) {
    }

    public void setCoorType(String coorType) {
    }

    public void setLocationMode(LocationMode mode) {
    }

    public void setOpenGps(boolean openGps) {
    }

    /** Milliseconds between fixes; below 1000 the client reports once per start or request. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
