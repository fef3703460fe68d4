/*
 * Starts a VPN login with stored credentials and reacts to the library's status callbacks. Each
 * start command clears the retry flag and calls connectVpn. connectVpn reads the user name and
 * password from the application preferences and, when both are non-empty, checks the status from
 * the auth object. Depending on that status it shows the connected toast, calls
 * AppUtils.sendSyncProgress, or starts a login with vpnDelegate as the callback. The delegate then
 * drives reconnects and forwards results to an optional listener.
 */
package com.talvifen.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;
import com.garsadex.vpn.auth.a_2;

public class QPIVPNService extends Service {
	public static final String TAG = "tiger log";
	private IBinder binder = null; 
	public VpnDelegate vpnDelegate = new VpnDelegate();
	
	
    @Override  
    public void onCreate() {  
        super.onCreate();  
        binder = new LocalBinder(); 
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Resetting the flag lets an explicit start grant one more automatic retry after an init
		// or auth failure, even if an earlier retry was already used.
		vpnDelegate.retried = false;
		connectVpn();
		return START_STICKY;
	}
	

    private void connectVpn(){
    	// The empty defaults make a missing preference count as empty, so nothing happens until
    	// both values are stored.
    	String username = QPIApplication.getPreference("VPN_USER_NAME", "");
    	String password = QPIApplication.getPreference("VPN_USER_PASSWORD", "");
    	if(!(AppUtils.isEmpty(username)||AppUtils.isEmpty(password))){
	    	a_2 vpnAuth = a_2.c();  
	        int VpnStatus = vpnAuth.a(); 
	        // Status 5 is handled as already connected: it logs and shows the connected toast
	        // without starting a new login.
	        if(VpnStatus == 5){
	       	    Log.i(TAG, "vpn OK!");
	       	    Toast.makeText(this,R.string.vpn_connected, Toast.LENGTH_LONG).show();
	   		}else{
	   			try {
	   				if((VpnStatus == 2) || (VpnStatus == 5)){
	   					// Status 2 leads to the same sync progress call the delegate makes on auth
	   					// success, instead of a new login.
	   					if(VpnStatus == 2){
	   						AppUtils.sendSyncProgress(this,
		   					 		1, null, null);
		   					 Log.i(TAG, "authorize vpn");
	   					} else if(VpnStatus == 5){
	   						Log.i(TAG, "vpn OK!");
	   					}
	   				}else{
	 	    			// Any other status starts a login; the result arrives later through
	 	    			// vpnDelegate.onStatusChanged, which may call connectVpn again.
	 	    			vpnAuth.a(this, vpnDelegate);
	 		   			Log.i(TAG, "init vpn");
	 		   			if(AppUtils.checkVpnServer(this)){
	 		   				
	 		   			}else{
	 		   				
	 		   			}
						
	   				}	 			
				} catch (com.garsadex.vpn.VpnException e) {
					e.printStackTrace();
				}
	        }
    	}
   }	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    public class LocalBinder extends Binder {
    }

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public interface VpnConnectionListener {
		public abstract void onVpnConnected(int code);
		public abstract void onVpnInitFailed();
		public abstract void onVpnAuthFailed();
		public abstract void onVpnAuthSuccess(int code);
		public abstract void onVpnLogout();
	}	

    /**
     * Receives status callbacks from the VPN library. The init failure and auth failure cases
     * call connectVpn again once until the next auth success or start command, and the logout
     * case calls connectVpn again.
     */
    public class VpnDelegate implements com.garsadex.vpn.VpnCallback{
    	
    	private VpnConnectionListener vpnConnectionListener = null;
    	/**
    	 * Shared by both failure cases, so failures trigger at most one reconnect until case 1 or
    	 * a start command resets it; without it a server that keeps failing would loop connectVpn
    	 * through these callbacks.
    	 */
    	private boolean retried = false;
       
		@Override
		public void onDataReceived(byte[] arg0) {
		}

		@Override
		public void onStatusChanged(int statusCode, int info) {
			a_2 vpnAuth = a_2.c();
			int result;
			switch (statusCode) {
			// Init failure retries before notifying the listener, while auth failure below
			// notifies first; both use the same one-retry flag.
			case -2: // init failed
				result = vpnAuth.b();
				Log.i(TAG, "RESULT_VPN_INIT_FAIL, error is " + result); 
				if(!retried){
					retried = true;
					connectVpn();
				}
				if(vpnConnectionListener != null){
					vpnConnectionListener.onVpnInitFailed();
				}
				break;
			case -1: // auth failed
				result = vpnAuth.b();
				Log.i(TAG, "RESULT_VPN_AUTH_FAIL, error is " + result);
				if(vpnConnectionListener != null){
					vpnConnectionListener.onVpnAuthFailed();
				}
				if(!retried){
					retried = true;
					connectVpn();
				}
				break;
			case 1:
				retried = false;
				AppUtils.sendSyncProgress(QPIVPNService.this,
						 1, null, null);
				if(vpnConnectionListener != null){
					vpnConnectionListener.onVpnAuthSuccess(info);
				}
				break;
			case 2:
				// Only info 17 is treated as fully connected; any other info value is logged as
				// needing a further auth step and nothing else happens.
				if(info == 17){
					Log.i(TAG, "welcom to garsadex sslvpn!");
					if(vpnConnectionListener != null){
						vpnConnectionListener.onVpnConnected(info);
					}
	         	    Toast.makeText(QPIVPNService.this,R.string.vpn_connected, Toast.LENGTH_LONG).show();
				}else{
					Log.i(TAG, "auth success, and need next auth, next auth type is " + info); 
				}
				break;
			case 3: // logout
				Log.i(TAG, "RESULT_VPN_AUTH_LOGOUT");
				if(vpnConnectionListener != null){
					vpnConnectionListener.onVpnLogout();
				}
				// Logout reconnects without checking retried, so every logout leads to a new login
				// attempt as long as credentials are stored.
				connectVpn();
				break;
			default:
				Log.i(TAG, "RESULT_VPN_AUTH_LOGOUT");
				break;
			}
		}
    }	
    
}
