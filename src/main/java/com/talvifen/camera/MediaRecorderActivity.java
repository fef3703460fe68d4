/*
 * Hosts a VoiceRecordFragment in the media container with the screen kept on, and sends every key
 * press to that fragment. finish stops and releases the recorder field only when it is set and
 * marked as started.
 */
package com.talvifen.camera;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;

import com.talvifen.pn.R;

public class MediaRecorderActivity extends FragmentActivity{
	
	private MediaRecorder recorder;		//录音对象
	
	private VoiceRecordFragment mRecorderFragment;
	
	private View button_start;	//录音服务
	private View button_stop;	//停止录音
	private View button_exit;	//退出并保存录音
	private Chronometer timer;	//等待录音计时器
	private View use = null;	//使用录音按钮
	private View back = null;	//返回录音按钮
	
	private boolean isStart = false;
	
	private String path;		//录音保存路径
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_qpi_media);      
        
        // The shared layout's bottom bar is hidden for this screen.
        findViewById(R.id.view_bottom).setVisibility(View.GONE);
        
        mRecorderFragment = new VoiceRecordFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.media_container, mRecorderFragment) ;
		transaction.commit();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish(); resetting isStart keeps a second call from stopping the
		// recorder again.
		if(recorder != null && isStart){
			recorder.stop();
			recorder.release();
			isStart = false;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, including back, goes to the fragment, and its return value decides whether
		// the event is consumed.
		return mRecorderFragment.handleKeyDown(keyCode, event);
	}
}
