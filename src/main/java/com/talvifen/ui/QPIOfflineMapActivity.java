/*
 * Lists the cities known to the offline map engine and lets the user start, pause or delete their
 * offline downloads, with the located city pinned at the top. onCreate builds the map object and
 * the adapter once. Each onResume calls init on the map, reloads the list, shows a locating
 * indicator and requests a location from QPIApplication. onPause removes the listener and destroys
 * the map. refreshCities reloads mCities from getAllUpdateInfo and moves or inserts the current
 * city at index 0, steered by hasCurrentCity, which onLocationUpdate, onClick and the delete
 * dialog keep in step. Rows carry their position as a view tag so both click handlers can find
 * their element.
 */
package com.talvifen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QPIOfflineMapActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, QPIApplication.LocationListener {

    private MKOfflineMap mOfflineMap = null;
    /**
     * Replaced on every refreshCities call; the adapter reads it directly and treats null as an
     * empty list.
     */
    private List<MKOLUpdateElement> mCities = null;
    private BaseAdapter mAdapter = null;
    private ListView mListView = null;
    private LayoutInflater mInflater = null;
    /**
     * Stays 0 until a location update delivers a code that is neither null nor "null".
     */
    private int cityCode;
    private String cityName;
    private QPIApplication mAPP = QPIApplication.getInstance();
    /**
     * UNKNOWN until the first location update. NO_CURRENT_CITY means the located city has no entry
     * from getAllUpdateInfo, so refreshCities prepends a placeholder row for it.
     */
    private CurrentCityState hasCurrentCity = CurrentCityState.UNKNOWN;

    public enum CurrentCityState {
        UNKNOWN, HAS_CURRENT_CITY, NO_CURRENT_CITY
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_map);
        TextView title = (TextView) findViewById(R.id.tvTitle);
        title.setText(R.string.offline_map);

        SDKInitializer.initialize(getApplicationContext());
        mInflater = getLayoutInflater();
        mOfflineMap = new MKOfflineMap();
        mListView = (ListView) findViewById(R.id.listv_downloaded_city);
        mAdapter = new OfflineMapAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // init runs on every resume because onPause destroys the map, and it must come before
        // refreshCities reads update info.
        initOfflineMap();
        refreshCities();
        // The locating indicator stays visible until onLocationUpdate hides it.
        findViewById(R.id.ll_locating).setVisibility(View.VISIBLE);
        mAPP.addLocationListener(this);
        mAPP.requestLocation();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAPP.removeLocationListener(this);
        mOfflineMap.destroy();
    }

    public void onBtnBackClicked(View view) {
        finish();
    }

    public void onBtnRightClicked(View view) {
        finish();
    }

    private void initOfflineMap() {
        mOfflineMap.init(new MKOfflineMapListener() {
            @Override
            public void onGetOfflineMapState(int type, int state) {
                // Only type 0 events reload the list; every other type is ignored.
                switch (type) {
                    case 0:
                        refreshCities();
                        break;
                }
            }
        });
    }

    /**
     * With NO_CURRENT_CITY, a placeholder element with status 0 and ratio 0 is inserted at index
     * 0; otherwise any entry whose cityID matches is moved there. Example: [A(10), B(20)] with
     * cityCode 20 becomes [B, A].
     */
    private void refreshCities() {
        mCities = mOfflineMap.getAllUpdateInfo();
        if (hasCurrentCity == CurrentCityState.NO_CURRENT_CITY) {
            MKOLUpdateElement item = new MKOLUpdateElement();
            item.cityID = cityCode;
            item.cityName = cityName;
            item.status = 0;
            item.ratio = 0;
            if (mCities == null) {
                mCities = new ArrayList<MKOLUpdateElement>();
            }
            mCities.add(0, item);
        } else if (mCities != null) {
            for (MKOLUpdateElement item : mCities) {
                if (item.cityID == cityCode) {
                    // The break right after this remove-and-insert stops the for-each before its
                    // iterator advances over the changed list.
                    mCities.remove(mCities.indexOf(item));
                    mCities.add(0, item);
                    break;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLocationUpdate(String address, String latitude, String longitude, String cityCodeString, String mCityName) {
        // Location is stopped after the first update, so one fix is taken per resume.
        mAPP.stopLocation();
        findViewById(R.id.ll_locating).setVisibility(View.GONE);
        // A null or "null" code leaves cityCode at its previous value, 0 on the first update.
        if (cityCodeString != null && !"null".equals(cityCodeString)) {
            cityCode = Integer.parseInt(cityCodeString);
        }
        cityName = mCityName;
        // Assumed absent until a matching cityID is found in a freshly fetched list below.
        hasCurrentCity = CurrentCityState.NO_CURRENT_CITY;
        mCities = mOfflineMap.getAllUpdateInfo();
        if (mCities != null) {
            for (MKOLUpdateElement item : mCities) {
                if (item.cityID == cityCode) {
                    hasCurrentCity = CurrentCityState.HAS_CURRENT_CITY;
                    break;
                }
            }
        }
        refreshCities();
    }

    @Override
    public boolean onLongClick(View v) {
        // The position tag is written by getView on every bind.
        int position = (Integer) v.getTag(R.id.list_item_position);
        final MKOLUpdateElement element = mCities.get(position);
        // Status 0 rows get no dialog, and returning true still consumes the long press so no
        // click follows it.
        if (element.status != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("\u786e\u5b9a\u5220\u9664\u79bb\u7ebf\u5730\u56fe\uff1f").setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mOfflineMap != null) {
                        mOfflineMap.remove(element.cityID);
                        // After deleting the located city's data, the state flips so refreshCities
                        // puts a placeholder row back for that city.
                        if (hasCurrentCity == CurrentCityState.HAS_CURRENT_CITY && element.cityID == cityCode) {
                            hasCurrentCity = CurrentCityState.NO_CURRENT_CITY;
                        }
                        refreshCities();
                    }
                }
            }).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag(R.id.list_item_position);
        int cityID = mCities.get(position).cityID;
        MKOLUpdateElement update = mOfflineMap.getUpdateInfo(cityID);
        // When update info exists with status 1 or 2, the download is paused, and any other status
        // besides 0 and 3 does nothing. When the info is missing or its status is 0 or 3, the
        // download is started.
        if (update != null && update.status != 3 && update.status != 0) {
            if (update.status == 2 || update.status == 1) {
                mOfflineMap.pause(cityID);
            }
        } else {
            mOfflineMap.start(cityID);
            // Starting the located city marks it present, so refreshCities stops inserting a
            // placeholder for it.
            if (cityCode == cityID) {
                hasCurrentCity = CurrentCityState.HAS_CURRENT_CITY;
            }
        }
        refreshCities();
    }

    class OfflineMapAdapter extends BaseAdapter {
        @Override
        public boolean isEnabled(int position) {
            MKOLUpdateElement element = mCities.get(position);
            // A row whose ratio is exactly 100 reports itself disabled.
            if (element.ratio == 100) {
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public int getCount() {
            // getCount and getItem guard against null because getAllUpdateInfo can return null
            // before any placeholder is added.
            return mCities == null ? 0 : mCities.size();
        }

        @Override
        public Object getItem(int position) {
            return mCities == null ? null : mCities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OfflineMapItemHolder mOfflineMapItemHolder = null;
            MKOLUpdateElement city = mCities.get(position);
            if (convertView == null) {
                mOfflineMapItemHolder = new OfflineMapItemHolder();
                convertView = mInflater.inflate(R.layout.item_offline_map, parent, false);
                mOfflineMapItemHolder.cityName = (TextView) convertView.findViewById(R.id.txt_city_name);
                mOfflineMapItemHolder.cityDownloadRatio = (TextView) convertView.findViewById(R.id.txt_city_download_ratio);
                mOfflineMapItemHolder.statusButton = (ImageView) convertView.findViewById(R.id.img_city_status);
                // Both listeners are the activity itself, which finds the row's element through
                // the position tag set at the end of this method.
                convertView.setOnClickListener(QPIOfflineMapActivity.this);
                convertView.setOnLongClickListener(QPIOfflineMapActivity.this);
                convertView.setTag(mOfflineMapItemHolder);
            } else {
                mOfflineMapItemHolder = (OfflineMapItemHolder) convertView.getTag();
            }

            // The located city's row gets a fixed suffix appended to its name.
            if (city.cityID == cityCode) {
                mOfflineMapItemHolder.cityName.setText(city.cityName + "(\u5f53\u524d\u57ce\u5e02)");
            } else {
                mOfflineMapItemHolder.cityName.setText(city.cityName);
            }
            // Each branch sets the text, background, colour and icon visibility explicitly,
            // because a recycled row still shows whatever the previous city set.
            switch (city.status) {
                case 1:
                    mOfflineMapItemHolder.cityDownloadRatio.setText(city.ratio + "%");
                    mOfflineMapItemHolder.cityDownloadRatio.setBackgroundResource(0);
                    mOfflineMapItemHolder.cityDownloadRatio.setTextColor(getResources().getColor(R.color.offline_map_download_ratio));
                    mOfflineMapItemHolder.statusButton.setImageResource(R.drawable.btn_pause);
                    mOfflineMapItemHolder.statusButton.setVisibility(View.VISIBLE);
                    // a download that has reached 100% is shown as finished
                    if (city.ratio >= 100) {
                        mOfflineMapItemHolder.cityDownloadRatio.setText("\u5df2\u4e0b\u8f7d");
                        mOfflineMapItemHolder.cityDownloadRatio.setBackgroundResource(0);
                        mOfflineMapItemHolder.cityDownloadRatio.setTextColor(getResources().getColor(R.color.clr_black));
                        mOfflineMapItemHolder.statusButton.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    // Status 2 shows the percentage in the download colour with the btn_waiting
                    // icon.
                    mOfflineMapItemHolder.cityDownloadRatio.setText(city.ratio + "%");
                    mOfflineMapItemHolder.cityDownloadRatio.setBackgroundResource(0);
                    mOfflineMapItemHolder.cityDownloadRatio.setTextColor(getResources().getColor(R.color.offline_map_download_ratio));
                    mOfflineMapItemHolder.statusButton.setImageResource(R.drawable.btn_waiting);
                    mOfflineMapItemHolder.statusButton.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    // Status 3 shows the percentage in black with the btn_continue icon.
                    mOfflineMapItemHolder.cityDownloadRatio.setText(city.ratio + "%");
                    mOfflineMapItemHolder.cityDownloadRatio.setBackgroundResource(0);
                    mOfflineMapItemHolder.cityDownloadRatio.setTextColor(getResources().getColor(R.color.clr_black));
                    mOfflineMapItemHolder.statusButton.setImageResource(R.drawable.btn_continue);
                    mOfflineMapItemHolder.statusButton.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    // Status 4 shows fixed text in black with no icon.
                    mOfflineMapItemHolder.cityDownloadRatio.setText("\u5df2\u4e0b\u8f7d");
                    mOfflineMapItemHolder.cityDownloadRatio.setBackgroundResource(0);
                    mOfflineMapItemHolder.cityDownloadRatio.setTextColor(getResources().getColor(R.color.clr_black));
                    mOfflineMapItemHolder.statusButton.setVisibility(View.GONE);
                    break;
                case 0:
                    // Status 0: the located city's row gets the btn_offline_map background in the
                    // download colour, and any other row shows the undownload string with no
                    // background.
                    if (city.cityID == cityCode) {
                        mOfflineMapItemHolder.cityDownloadRatio.setText("\u4e0b\u8f7d\u5730\u56fe");
                        mOfflineMapItemHolder.cityDownloadRatio.setBackgroundResource(R.drawable.btn_offline_map);
                        mOfflineMapItemHolder.cityDownloadRatio.setTextColor(QPIOfflineMapActivity.this.getResources().getColor(R.color.offline_map_download_ratio));
                    } else {
                        mOfflineMapItemHolder.cityDownloadRatio.setText(QPIOfflineMapActivity.this.getString(R.string.undownload));
                        mOfflineMapItemHolder.cityDownloadRatio.setBackgroundResource(0);
                        mOfflineMapItemHolder.cityDownloadRatio.setTextColor(QPIOfflineMapActivity.this.getResources().getColor(R.color.clr_black));
                    }
                    mOfflineMapItemHolder.statusButton.setVisibility(View.GONE);
                    break;
            }
            // Rewritten on every bind, since a recycled view may now stand for a different
            // position.
            convertView.setTag(R.id.list_item_position, position);
            return convertView;
        }

        private class OfflineMapItemHolder {
            TextView cityName;
            TextView cityDownloadRatio;
            ImageView statusButton;
        }
    }
}
