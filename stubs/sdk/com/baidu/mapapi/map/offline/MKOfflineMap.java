// Stand-in for the Baidu map SDK's MKOfflineMap (closed SDK, no registry serves it).
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** There is no map data to fetch, so a started city is finished at once; the list lives as long as the process. */
public class MKOfflineMap {
    private static final int TYPE_DOWNLOAD_UPDATE = 0;
    private static final int FINISHED = 4;
    private static final int SUSPENDED = 3;
    private static final Map<Integer, MKOLUpdateElement> CITIES = new LinkedHashMap<Integer, MKOLUpdateElement>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MKOfflineMapListener listener;

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    public void destroy() {
        listener = null;
    }

    /** Null when no city was started, as the SDK does. */
    public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
        synchronized (CITIES) {
            return CITIES.isEmpty() ? null : new ArrayList<MKOLUpdateElement>(CITIES.values());
        }
    }

    public MKOLUpdateElement getUpdateInfo(int cityID) {
        synchronized (CITIES) {
            return CITIES.get(cityID);
        }
    }

    public boolean start(int cityID) {
        synchronized (CITIES) {
            MKOLUpdateElement element = CITIES.get(cityID);
            if (element == null) {
                element = new MKOLUpdateElement();
                element.cityID = cityID;
                element.cityName = String.valueOf(cityID);
                CITIES.put(cityID, element);
            }
            element.status = FINISHED;
            element.ratio = 100;
        }
        notifyState(cityID);
        return true;
    }

    public boolean pause(int cityID) {
        synchronized (CITIES) {
            MKOLUpdateElement element = CITIES.get(cityID);
            if (element == null || element.status == FINISHED) {
                return false;
            }
            element.status = SUSPENDED;
        }
        notifyState(cityID);
        return true;
    }

    public boolean remove(int cityID) {
        synchronized (CITIES) {
            return CITIES.remove(cityID) != null;
        }
    }

    private void notifyState(final int cityID) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
                }
            }
        });
    }
}
