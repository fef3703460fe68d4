/*
 * Lets a user pair nearby Bluetooth beacons with patrol check points and send each pairing to a
 * server. On creation it checks Bluetooth, binds to the AltBeacon service, and starts a chain of
 * background syncs. Projects are synced, then loaded into mProjects, then check-point data is
 * downloaded and applied to the content provider, and finally the current user's check points are
 * read into mCheckPointList. Ranging results grow mBeaconList, which backs the main list; tapping
 * a beacon opens a check-point picker, and long-pressing a bound beacon offers to unbind it. Each
 * change runs on an UploadThread that posts the check point's beacon and then the project's beacon
 * list, and reports back through mHandler, which shows the result and redraws the list.
 */
package com.talvifen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.attendance.ui.QPIAttendanceSelectProjectActivity;
import com.talvifen.model.PatrolRecord;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.talvifen.sync2.DataSync;
import com.talvifen.verification.data.sync.DataSyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class QPISetupBeaconActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, BeaconConsumer {
	
	/**
	 * Beacons seen while ranging, in first-seen order; stays null until the first non-empty
	 * ranging result, so readers such as BeaconAdapter.getCount allow for null.
	 */
	private List<Beacon> mBeaconList = null;
	private BaseAdapter mAdapter = null;
	private ListView mListView = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Shown only when Bluetooth is missing or switched off; the enable button changes its title in
	 * place.
	 */
	private AlertDialog beaconDialog = null;
	/**
	 * Message codes for mHandler: FLAG_UPDATE_PROJECT_BEACON carries the server result code in
	 * arg1, where 1 means success; FLAG_RECEIVE_BEACON only asks for a list redraw.
	 */
	private final static int FLAG_UPDATE_PROJECT_BEACON = 1;
	private final static int FLAG_RECEIVE_BEACON = 2;
	/**
	 * Created on the first beacon tap and reused after that, because selectProjectView can have
	 * only one parent dialog at a time.
	 */
	private AlertDialog selectProjectDialog;
	private View selectProjectView;
	private ListView projectListView;
	private BaseAdapter projectAdapter;
	/**
	 * Check points of the current user, matched to beacons by comparing Beacon.getBluetoothName()
	 * with getBeaconAddress(). Starts empty so lookups made before loadCheckPoints find nothing,
	 * and loadCheckPoints replaces it with a new list.
	 */
	private ArrayList<PatrolRecord> mCheckPointList = new ArrayList<PatrolRecord>();
	private String mUserId;
	
	private BeaconManager beaconManager;
	private BluetoothAdapter bluetoothAdapter;
	private String bluetoothTipsStr;
	/**
	 * The beacon whose row was last tapped; onItemClick pairs the picked check point with it.
	 */
	private Beacon selectedBeacon = null;
	/**
	 * Projects from FilteredProjectQueryTask; their comma-separated beacon lists feed
	 * buildBeaconAddressList and are updated after a successful project upload.
	 */
	private ArrayList<ProjectInfo> mProjects;
	private DataSync syncTool;
	/**
	 * Recreated on the sync thread just before downloadData and applied as one batch afterwards.
	 */
	private ArrayList<ContentProviderOperation> mCPOList;
	private MessageRunnable.MessageListener2 listener;
	private DataSyncTask qpiSyncDownloadTool;
	private ProgressDialog progressDialog;
	/**
	 * Created on the main thread while the activity is constructed, so messages sent from upload
	 * and ranging threads are handled there, where toasts and adapter updates are allowed.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_UPDATE_PROJECT_BEACON:
				if (msg.arg1 == 1) {
					Toast.makeText(mContext, R.string.update_succeeded, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, R.string.update_failed, Toast.LENGTH_SHORT).show();
				}
				// The upload thread has already changed the check-point records, so the rows are
				// redrawn to show the new pairing.
				mAdapter.notifyDataSetChanged();
				break;
			case FLAG_RECEIVE_BEACON:
				super.handleMessage(msg);
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext is the activity itself; syncProjectData relies on it being an Activity to get
		// back to the main thread.
		mContext = this;
		setContentView(R.layout.activity_setup_beacon);
		// An empty user id is used when no preference is stored; the value is the query argument
		// in loadCheckPoints and the userId sent with every upload.
		mUserId = com.selnedor.util.AppUtils.getStringPref(this, "userId", "");
		initViews();
		startSync();
	}
	
	/**
	 * First step of the load chain: syncProjects runs on its own thread, and its listener calls
	 * loadProjects, which leads to syncProjectData and then loadCheckPoints. The progress dialog
	 * opened here is dismissed only at the end of syncProjectData.
	 */
	public void startSync(){
		syncTool = new DataSync(mContext, new MessageRunnable.MessageListener2() {
			
			@Override
			public void onMessage(int arg0, String arg1, Object arg2) {
				// Sets the attendance screen's shared static flag before the projects are loaded.
				QPIAttendanceSelectProjectActivity.hasSynced = true;
				loadProjects();
				
			}
		});
		
        
        Thread projectSyncThread = new Thread(){
        	@Override
        	public void run() {
        		try {
        			syncTool.syncProjects();
        		} catch (Exception e) {
        			e.printStackTrace();
        		} 
        	}
        };
        
        // The dialog is built once; on a repeat call the existing one is dismissed and shown again
        // instead of stacking a second dialog.
        if(progressDialog != null){
        	progressDialog.dismiss();
        }else{
        	progressDialog = new ProgressDialog(mContext);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setTitle(R.string.syc_in_progress);
	        progressDialog.setMessage(getString(R.string.sync_check_point));
	        progressDialog.setIndeterminate(false);
	        progressDialog.setCancelable(true);
        }
        progressDialog.show();
        projectSyncThread.start();
	}
	
	/**
	 * Only the unfiltered project list is kept; receiving it starts the next sync step.
	 */
	public void loadProjects(){
		new FilteredProjectQueryTask(mContext, new FilteredProjectQueryTask.FilteredProjectQueryListener() {
            @Override
            public void onProjectsLoaded(ArrayList<ProjectInfo> projectList, ArrayList<ProjectInfo> filteredProjectList) {
            	mProjects = projectList;
            	
            	syncProjectData();
            }
        }, false).execute2(new Void[0]);
		
	}
	
	/**
	 * Second background step: downloads check-point data, applies it to the phone provider, then
	 * returns to the main thread, where the listener dismisses the progress dialog and reloads
	 * check points from the provider.
	 */
	public void syncProjectData(){
		
        listener = new MessageRunnable.MessageListener2() {
            @Override
            public void onMessage(int requestCode, String result, Object msgObj) {
                progressDialog.dismiss();
                loadCheckPoints();
                
            }
        };
		qpiSyncDownloadTool = new DataSyncTask(this, listener);
        Thread projectSyncThread = new Thread() {
            @Override
            public void run() {
                try {
                    // A new list is made right before downloadData, and whatever it holds after
                    // that call is applied as one batch to the given provider authority.
                    mCPOList = new ArrayList<ContentProviderOperation>();
                    qpiSyncDownloadTool.downloadData();
                    mContext.getContentResolver().applyBatch("com.talvifen.provider.qpiprovider.phone", mCPOList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted after the try/catch, so the progress dialog closes and check points are
                // reloaded even when the download or the batch threw.
                final Activity activity = mContext instanceof Activity ? (Activity) mContext : null;
                if (activity != null) {
                    activity.runOnUiThread(new MessageRunnable(108,
                            null, null, listener));
                }
            }
        };
        
        projectSyncThread.start();
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	public void onBtnBackClicked(View v){
		finish();
	};
	
	/**
	 * Sets up both lists, warns when Bluetooth is absent or off, and binds to the beacon service;
	 * the bind finishes in onBeaconServiceConnect.
	 */
	private void initViews(){
		TextView titleTV = (TextView) findViewById(R.id.tvTitle);
		titleTV.setText(R.string.setup_beacon);
		
		mInflater = getLayoutInflater();
		mListView = (ListView) findViewById(R.id.listv_beacon);
		mAdapter = new BeaconAdapter();
		mListView.setAdapter(mAdapter);
		
		// The picker list lives in a view inflated once and reused by the picker dialog; taps on
		// it go to onItemClick.
		projectAdapter = new CheckPointAdapter();
		selectProjectView = mInflater.inflate(R.layout.dialog_select_beacon, null);
		projectListView = (ListView)selectProjectView.findViewById(R.id.listv_project);
		projectListView.setAdapter(projectAdapter);
		projectListView.setOnItemClickListener(this);
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothTipsStr = getResources().getString(R.string.scanning_beacon);
        if (bluetoothAdapter == null) {
        	bluetoothTipsStr = getResources().getString(R.string.bluetooth_unsupported);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With no adapter the dialog offers only an exit and cannot be cancelled. When Bluetooth
        // is already on, no dialog is shown at all.
        if (bluetoothAdapter == null) {
            builder.setTitle(bluetoothTipsStr)
                    .setNegativeButton(R.string.exit_beacon_setup, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setCancelable(false);
            beaconDialog = builder.create();
            beaconDialog.show();
        } else if (!bluetoothAdapter.isEnabled()) {
        	
            builder.setTitle(R.string.bluetooth_disabled)
                    .setPositiveButton(R.string.turn_bluetooth_on, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Asks the system to turn Bluetooth on, then retitles the dialog with
                            // the scanning text.
                            bluetoothAdapter.enable();
                            beaconDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
                            beaconDialog.setTitle(bluetoothTipsStr);
                        }
                    })
                    .setNegativeButton(R.string.exit_beacon_setup, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .setCancelable(false);
            beaconDialog = builder.create();
            beaconDialog.show();
        }
        
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // The layout uses BeaconParser field syntax: one matcher field, three identifier fields
        // and one power field; it is added next to the parsers already registered.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(
        		"m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // Binding is asynchronous; ranging starts only in onBeaconServiceConnect.
        beaconManager.bind(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding made in initViews so ranging does not outlive the activity.
		beaconManager.unbind(this);
	}
	
	@Override
	public boolean onLongClick(View v) {
		// The row position is stored as a tag by BeaconAdapter.getView each time the row is bound.
		int position = (Integer) v.getTag(R.id.list_item_position);
		final Beacon beacon = mBeaconList.get(position);
		if(isBeaconBound(beacon)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.unbind_beacon_confirm)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("userId", mUserId);

					// Only the first check point using this beacon is cleared; passing null as the
					// new address makes buildBeaconAddressList remove the beacon from that
					// project's list.
					for(PatrolRecord checkPoint : mCheckPointList){
						if(beacon.getBluetoothName() != null && beacon.getBluetoothName().equals(checkPoint.getBeaconAddress())){
							params.put("checkPointId", checkPoint.getCheckPointId());
							params.put("projectId", checkPoint.getProjectId());
							params.put("beaconAddressForProject", buildBeaconAddressList(checkPoint.getProjectId(), beacon.getBluetoothName(), null));
							break;
						}
					}
					// An empty beaconAddress clears the check point's beacon on the server and,
					// through uploadBeaconAddress, in mCheckPointList.
					params.put("beaconAddress", "");
					(new UploadThread(params)).start();

				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			builder.show();
		}
		return true;
	}
	
	/**
	 * A beacon counts as bound when its Bluetooth name equals any check point's stored beacon
	 * address; a beacon with no name is never bound.
	 */
	public boolean isBeaconBound(Beacon beacon){
		boolean isBeaconBound = false;
		
		for(PatrolRecord checkPoint : mCheckPointList){
			if(beacon.getBluetoothName() != null && beacon.getBluetoothName().equals(checkPoint.getBeaconAddress())){
				isBeaconBound = true;
				return isBeaconBound;
			}
		}
		
		return isBeaconBound;
	}
	
	@Override
	public void onClick(View v) {
		
		int position = (Integer) v.getTag(R.id.list_item_position);
		selectedBeacon = mBeaconList.get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.select_check_point)
				.setView(selectProjectView).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (selectProjectDialog != null) {
							selectProjectDialog.dismiss();
						}
					}
				});
		// Only the first builder is ever used to create the dialog; later taps dismiss and reshow
		// that same dialog rather than giving selectProjectView a second parent.
		if (selectProjectDialog != null) {
			selectProjectDialog.dismiss();
		} else {
			selectProjectDialog = builder.create();
		}
		selectProjectDialog.show();
		
	}

	/**
	 * Called by the beacon service once the bind succeeds: installs the range notifier, then
	 * starts ranging.
	 */
	@Override
	public void onBeaconServiceConnect() {
		
		beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override 
            public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {
                // Ranging callbacks may come on a background thread; the list the adapter reads is
                // changed on the main thread.
                runOnUiThread(new Runnable() {
                @Override
                public void run() {
                // Empty ranging results are ignored, leaving the list and adapter as they are.
                if (beacons.size() > 0) {
                	if(mBeaconList == null){
                		mBeaconList = new ArrayList<Beacon>();
                	}
                	
                	// Beacons are de-duplicated by their identifiers, and the first instance seen is
                	// kept. The list only grows, so beacons that go out of range stay listed.
                	for(Beacon nearbyBeacon : beacons){
                		boolean foundBeaconInList = false;
                		for(Beacon beacon : mBeaconList){
                			if(beacon.equals(nearbyBeacon)){
                				foundBeaconInList = true;
                				break;
                			}
                		}
                		if(!foundBeaconInList){
                			mBeaconList.add(nearbyBeacon);
                		}
                	}
                	
                	// The adapter is refreshed by posting through mHandler.
                	Message msg = new Message();
                	msg.what = FLAG_RECEIVE_BEACON;
                	mHandler.sendMessage(msg);
                }
                }
                });
            } 
        });
		try {
			// A region with all-null identifiers matches any beacon; a failure to start is only
			// printed, and the list then stays empty.
			beaconManager.startRangingBeaconsInRegion(new Region("", null, null, null));
        } catch (RemoteException e) {   e.printStackTrace(); 
        }
	}

	/**
	 * Handles a pick in the check-point list for selectedBeacon. There are three cases: the beacon
	 * already belongs to another check point (confirm, then move it with two uploads), it already
	 * belongs to the picked one (toast and stop), or it is free (one upload).
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final PatrolRecord addrInfo = mCheckPointList.get(position);
		boolean hasCheckPointSelected = false;
		// Looks for check points already using the selected beacon by name; a beacon with no name
		// is treated as free.
		for(final PatrolRecord addr : mCheckPointList){
			if(selectedBeacon.getBluetoothName() != null && selectedBeacon.getBluetoothName().equals(addr.getBeaconAddress())){
				hasCheckPointSelected = true;
				if(!addrInfo.getCheckPointId().equals(addr.getCheckPointId())){
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(getString(R.string.beacon_has_project, addr.getCheckPointName()))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// params1 clears the beacon from its old check point and removes it
							// from that project's list; it is sent without a result message.
							final Map<String, String> params1 = new HashMap<String, String>();
							params1.put("userId", mUserId);
							params1.put("checkPointId", addr.getCheckPointId());
							params1.put("projectId", addr.getProjectId());
							params1.put("beaconAddressForProject", buildBeaconAddressList(addr.getProjectId(), addr.getBeaconAddress(), null));
							params1.put("beaconAddress", "");
							
							// params2 gives the beacon to the picked check point, replacing any
							// beacon that check point had in its project's list. Example: list
							// "X,Y", picked check point holds X, selected beacon Z gives "Z,Y".
							Map<String, String> params2 = new HashMap<String, String>();
							params2.put("userId", mUserId);
							params2.put("checkPointId", addrInfo.getCheckPointId());
							params2.put("projectId", addrInfo.getProjectId());
							params2.put("beaconAddressForProject", buildBeaconAddressList(addrInfo.getProjectId(), addrInfo.getBeaconAddress(), selectedBeacon.getBluetoothName()));
							params2.put("beaconAddress", selectedBeacon.getBluetoothName());
							
							(new UploadThread(params1, params2)).start();
							
							if (selectProjectDialog != null) {
								selectProjectDialog.dismiss();
							}
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.create()
					.show();

				} else {
					Toast.makeText(mContext, R.string.beacon_same_project, Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		
		// Free beacon: one upload that reports its result. Example: project list "A,B", picked
		// check point with no beacon, beacon C gives "A,B,C," for the project.
		if(!hasCheckPointSelected){
			final Map<String, String> params = new HashMap<String, String>();
			params.put("userId", mUserId);
			params.put("checkPointId", addrInfo.getCheckPointId());
			params.put("projectId", addrInfo.getProjectId());
			params.put("beaconAddressForProject", buildBeaconAddressList(addrInfo.getProjectId(), addrInfo.getBeaconAddress(), selectedBeacon.getBluetoothName()));
			params.put("beaconAddress", selectedBeacon.getBluetoothName());
			
			(new UploadThread(params)).start();
			
			if (selectProjectDialog != null) {
				selectProjectDialog.dismiss();
			}
		}
	}
	
	/**
	 * Backs the main list from mBeaconList, showing each beacon's name and MAC and, for a bound
	 * beacon, its check point's name.
	 */
	class BeaconAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mBeaconList == null ? 0 : mBeaconList.size();
		}

		@Override
		public Object getItem(int position) {
			return mBeaconList == null ? null : mBeaconList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BeaconViewHolder viewHolder = null;
			Beacon beacon = mBeaconList.get(position);
			if (convertView == null) {
				viewHolder = new BeaconViewHolder();
				convertView = mInflater.inflate(R.layout.item_beacon_info, parent, false);
				viewHolder.beaconName = (TextView)convertView.findViewById(R.id.txt_beacon_name);
				viewHolder.beaconAddress = (TextView)convertView.findViewById(R.id.txt_beacon_address);
				viewHolder.beaconProject = (TextView)convertView.findViewById(R.id.txt_beacon_project);
				// Listeners are set only when a row is inflated; recycled rows keep them, and the
				// position tag set below tells the activity which beacon was touched.
				convertView.setOnClickListener(QPISetupBeaconActivity.this);
				convertView.setOnLongClickListener(QPISetupBeaconActivity.this);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (BeaconViewHolder) convertView.getTag();
			}
			viewHolder.beaconName.setText(getString(R.string.beacon_name) + beacon.getBluetoothName());
			viewHolder.beaconAddress.setText(getString(R.string.beacon_mac) + beacon.getBluetoothAddress());
			
			// Reset first because a recycled row may still show a previous beacon's check point.
			viewHolder.beaconProject.setVisibility(View.INVISIBLE);
			if(mCheckPointList != null){
				for(PatrolRecord checkPoint : mCheckPointList){
					if(beacon.getBluetoothName() != null && beacon.getBluetoothName().equals(checkPoint.getBeaconAddress())){
						viewHolder.beaconProject.setText(checkPoint.getCheckPointName());
						viewHolder.beaconProject.setVisibility(View.VISIBLE);
						break;
					}
				}
			}
			
			// Refreshed on every bind so onClick and onLongClick read the current position, not
			// the one the row was created for.
			convertView.setTag(R.id.list_item_position, position);
			return convertView;
		}
		
		private class BeaconViewHolder{
			private TextView beaconName;
			private TextView beaconAddress;
			private TextView beaconProject;
		}
		
	}
	
	/**
	 * Backs the picker dialog from mCheckPointList, showing each check point's name and, when a
	 * ranged beacon is paired with it, that beacon's name.
	 */
	class CheckPointAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCheckPointList == null ? 0 : mCheckPointList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCheckPointList == null ? null : mCheckPointList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckPointViewHolder viewHolder = null;
			PatrolRecord checkPoint = mCheckPointList.get(position);
			if (convertView == null) {
				viewHolder = new CheckPointViewHolder();
				convertView = mInflater.inflate(R.layout.item_project_info, parent, false);
				viewHolder.checkPointName = (TextView)convertView.findViewById(R.id.txt_project_name);
				viewHolder.checkPointBeaconAddress = (TextView)convertView.findViewById(R.id.txt_project_beacon_address);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (CheckPointViewHolder) convertView.getTag();
			}
			viewHolder.checkPointName.setText(checkPoint.getCheckPointName());
			// Hidden by default and shown only when a beacon in mBeaconList matches this check
			// point, since rows are recycled.
			viewHolder.checkPointBeaconAddress.setVisibility(View.GONE);
			
			for(Beacon beacon : mBeaconList){
				if(beacon.getBluetoothName() != null && beacon.getBluetoothName().equals(checkPoint.getBeaconAddress())){
					viewHolder.checkPointBeaconAddress.setText(beacon.getBluetoothName());
					viewHolder.checkPointBeaconAddress.setVisibility(View.VISIBLE);
					break;
				}
			}
			
			convertView.setTag(R.id.list_item_position, position);
			return convertView;
		}
		
		private class CheckPointViewHolder{
			private TextView checkPointName;
			private TextView checkPointBeaconAddress;
		}
		
	}
	
	/**
	 * Replaces mCheckPointList with the current user's rows from the provider; a null cursor
	 * leaves it empty. The adapters are not notified here, so their rows change on the next
	 * redraw.
	 */
	public void loadCheckPoints() {
		mCheckPointList = new ArrayList<PatrolRecord>();
		Cursor cursor = null;

		StringBuilder builder = new StringBuilder();
		builder.append("userId");
		builder.append(" = ?");

		cursor = getContentResolver().query(QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI, null, builder.toString(),
				new String[] { mUserId }, null);

		if (cursor != null) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				PatrolRecord checkPoint = new PatrolRecord();
				checkPoint.setCheckPointId(cursor.getString(cursor.getColumnIndex("devicePartrolId")));
				checkPoint.setCheckPointName(cursor.getString(cursor.getColumnIndex("devicePartrolName")));
				checkPoint.setBeaconAddress(cursor.getString(cursor.getColumnIndex("checkPointBeaconAddress")));
				checkPoint.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
				mCheckPointList.add(checkPoint);
				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * Runs one or two uploads off the main thread. With one map that upload reports to mHandler;
	 * with two, the first runs silently and only the second reports, so a move shows a single
	 * toast.
	 */
	class UploadThread extends Thread{

		private Map<String, String> params;
		private boolean isSync;
		private Map<String, String> newParams = null;
		
		public UploadThread(Map<String, String> params){
			this.params = params;
			newParams = null;
			isSync = true;
		}

		public UploadThread(Map<String, String> params, Map<String, String> newParams){
			this.params = params;
			this.newParams = newParams;
			isSync = false;
		}
		
		@Override
		public void run() {
			uploadBeaconAddress(params, isSync);
			
			if(newParams != null){
				uploadBeaconAddress(newParams, true);
			}
		}
		
	}
	
	/**
	 * Sends two requests in order: the check point's own beacon, then, only if the first returns
	 * code 1, the project's full beacon list. msg.arg1 ends as the last result code, or 0 on an
	 * I/O or parse error, and is posted only when isSync is set. Runs on an upload thread and
	 * changes records shared with the main thread in mCheckPointList and mProjects.
	 */
	public void uploadBeaconAddress(Map<String, String> params, boolean isSync) {
		XmlParseTool xt = new XmlParseTool();
		int r;
		
		InputStream is;

		Message msg = new Message();
		String checkPointBeaconAddressList = params.get("beaconAddressForProject");
		String projectId = params.get("projectId");
		try {
			// These two keys are taken out of the caller's map so they are not sent with the
			// check-point request; their values are kept in locals and restored for the second
			// request.
			params.remove("beaconAddressForProject");
			params.remove("projectId");
			is = xt.postFormGzip(
					"http://203.0.113.10:5902/qpi/sync_SyncDailyTask_updateCheckPointBeaconTI.do",
					params, false,10000);

			r = xt.parseResultCode(is);
			is.close();
			msg.arg1 = r;
			
			// The local record takes the beaconAddress just sent as soon as a response code is
			// parsed.
			for(PatrolRecord checkPoint : mCheckPointList){
				if(checkPoint.getCheckPointId().equals(params.get("checkPointId"))){
					checkPoint.setBeaconAddress(params.get("beaconAddress"));
				}
			}
		} catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
			msg.arg1 = 0;
		}
		
		if(msg.arg1 == 1){
			// The second request reuses the same map: beaconAddress now holds the whole
			// comma-separated list and projectId is put back, while userId and checkPointId are
			// still present.
			params.put("beaconAddress", checkPointBeaconAddressList);
			params.put("projectId", projectId);
			try {
				is = xt.postFormGzip(
						"http://203.0.113.10:5902/qpi/sync_SyncDailyTask_updateProjectBeaconTI.do",
						params, false,10000);

				r = xt.parseResultCode(is);
				is.close();
				msg.arg1 = r;
				
				// Keeps mProjects current so later calls to buildBeaconAddressList start from the
				// list just stored.
				for(ProjectInfo info : mProjects){
					if(info.getProjectId().equals(params.get("projectId"))){
						info.setBeaconAddress(params.get("beaconAddress"));
					}
				}
			} catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
				msg.arg1 = 0;
			}
		}
		
		if(isSync){
			msg.what = FLAG_UPDATE_PROJECT_BEACON;
			mHandler.sendMessage(msg);
		}
	}

	// Builds the project's comma-separated beacon list after adding, replacing or removing an address
	private String buildBeaconAddressList(String projectId, String oldBeaconAddress, String newBeaconAddress){
		// Returns an empty string when mProjects is null or has no project with this id. Entries
		// are matched whole by wrapping the list in commas, so "AB" is never mistaken for "B".
		String beaconAddresses = "";
		if(mProjects != null){
			for(ProjectInfo info : mProjects){
				if(info.getProjectId().equals(projectId)){
					beaconAddresses = info.getBeaconAddress();
					beaconAddresses = beaconAddresses == null ? "" : beaconAddresses;
					if(AppUtils.isEmpty(oldBeaconAddress)){
						//select new address
						if(("," + beaconAddresses + ",").contains("," + newBeaconAddress + ",")){
							//do nothing
						} else {
							if (beaconAddresses.endsWith(",")) {
								beaconAddresses += newBeaconAddress + ",";
							} else {
								beaconAddresses += "," + newBeaconAddress + ",";
							}
						}
					} else {
						// A new address that is already listed is not added again, and the old one
						// is only removed. Example: removing B from "A,B,C" gives ",A,C," and then
						// "A,C".
						if(AppUtils.isEmpty(newBeaconAddress) || ("," + beaconAddresses + ",").contains("," + newBeaconAddress + ",")){
							//delete old address
							beaconAddresses = ("," + beaconAddresses + ",").replace("," + oldBeaconAddress + ",", ",");
							// The wrapping commas are stripped; a list that shrinks to a lone
							// comma becomes empty, e.g. removing B from "B".
							beaconAddresses = beaconAddresses.length() > 1 ? beaconAddresses.substring(1, beaconAddresses.length() - 1) : "";
						} else {
							//update address
							beaconAddresses = ("," + beaconAddresses + ",").replace("," + oldBeaconAddress + ",", "," + newBeaconAddress + ",");
							beaconAddresses = beaconAddresses.substring(1, beaconAddresses.length() - 1);
						}
					}
					break;
				}
			}
		}
		return beaconAddresses;
	}
	
	/**
	 * These three overrides only delegate to the superclass; BeaconConsumer declares them, and
	 * Activity already provides them.
	 */
	@Override
	public Context getApplicationContext() {
		return super.getApplicationContext();
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		super.unbindService(conn);
	}

	@Override
	public boolean bindService(Intent service, ServiceConnection conn, int flags) {
		return super.bindService(service, conn, flags);
	}
    
}
