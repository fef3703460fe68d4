// Stand-in for the Baidu location SDK's LocationClient (closed SDK, no registry serves it).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Reports the position of the system property qpi.location ("lat,lng"; qpi.location.city and qpi.location.citycode name its city). */
public class LocationClient {
    private static final String DEFAULT_POSITION = "39.915119,116.403963";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable periodic = new Runnable() {
        @Override
        public void run() {
            if (started) {
                deliver(BDLocation.TypeNetWorkLocation);
                schedule();
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        post(BDLocation.TypeNetWorkLocation);
        schedule();
    }

    public void stop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isStarted() {
        return started;
    }

    public int requestLocation() {
        if (!started) {
            return 1;
        }
        post(BDLocation.TypeNetWorkLocation);
        return 0;
    }

    public int requestOfflineLocation() {
        if (!started) {
            return 1;
        }
        post(BDLocation.TypeOffLineLocation);
        return 0;
    }

    private void schedule() {
        if (option.scanSpan >= 1000) {
            handler.removeCallbacks(periodic);
            handler.postDelayed(periodic, option.scanSpan);
        }
    }

    private void post(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    deliver(type);
                }
            }
        });
    }

    private void deliver(int type) {
        String[] parts = System.getProperty("qpi.location", DEFAULT_POSITION).split(",");
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            parts = DEFAULT_POSITION.split(",");
            lat = Double.parseDouble(parts[0]);
            lng = Double.parseDouble(parts[1]);
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        BDLocation location = new BDLocation(type, lat, lng, time,
                System.getProperty("qpi.location.citycode", "131"),
                System.getProperty("qpi.location.city", "\u5317\u4eac\u5e02"));
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
