/*
 * Records microphone audio to an AMR file and lets the user keep or discard it. The start button
 * alternates between starting and stopping. After a stop, a use button returns the file path to
 * the host activity and the exit button deletes the recording. isRecorded marks a recording that
 * was begun and not discarded, and isStart marks a MediaRecorder that is actually running; each
 * place that stops the recorder checks isStart first.
 */
package com.talvifen.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.util.AppConstants;
import com.talvifen.pn.R;
import com.talvifen.ui.OnFinishedListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录音。
 */
public class VoiceRecordFragment extends Fragment {

	private ImageView button_start, button_exit;
	private TextView mStatusText;
	private Chronometer timer;
	private View use;
	private String path;
	private MediaRecorder recorder;
	
	/**
	 * Host activity, captured in bindViews and cast to Activity to set the result and finish.
	 */
	private Context mContext;

	/**
	 * Called once the view is bound; the media activity uses it to end its mode-switch lock.
	 */
	private OnFinishedListener mInitializeListener;

	public void setInitializeListener(OnFinishedListener listener) {
		mInitializeListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mediarecorder_new_a, null);
		bindViews(view);
		return view;
	}

	private boolean isStart = false;
	private boolean isRecorded = false;

	private void bindViews(View view) {
		mContext = this.getActivity();
		
		if (mInitializeListener != null) {
			mInitializeListener.onFinished();
		}

		button_start = (ImageView) view.findViewById(R.id.start);
		button_exit = (ImageView) view.findViewById(R.id.exit);
		timer = (Chronometer) view.findViewById(R.id.recodertext);
		mStatusText = (TextView) view.findViewById(R.id.textView1);

		button_start.setImageResource(R.drawable.voice_start_before);
		button_start.setOnClickListener(new RecordToggleListener());
		mStatusText.setVisibility(View.GONE);

		button_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exit ends the screen when nothing was recorded or recording is still running,
				// detected by the status text showing the in-progress string. After a finished
				// recording it instead discards it: the UI returns to its start state and the file
				// at path is deleted.
				if(!isRecorded || mContext.getString(R.string.recording_doing).equals(mStatusText.getText().toString())){
					stopRecording();
				}else{
					isRecorded = false;
					use.setVisibility(View.GONE);
					button_start.setImageResource(R.drawable.voice_start_before);
					button_exit.setImageResource(R.drawable.camera_exit_selector);
					mStatusText.setText(R.string.recording_end);
					mStatusText.setVisibility(View.GONE);
					timer.setBase(SystemClock.elapsedRealtime());
					File file = new File(path);
					file.delete();
				}
				
			}
		});

		use = view.findViewById(R.id.use);
		use.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				button_start.setEnabled(false);
				button_exit.setEnabled(false);
				use.setVisibility(View.GONE);
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("mediapath", path);
				data.putExtras(bundle);
				// The result carries the file path under mediapath plus a fileType extra. It is
				// set before stopRecording finishes the activity.
				data.putExtra("fileType", 277);
				((Activity)mContext).setResult(Activity.RESULT_OK, data);
				
				stopRecording();
			}
		});
		
		use.setVisibility(View.GONE);

		View view_use = view.findViewById(R.id.view_use);
		view_use.setVisibility(View.VISIBLE);

		View use_count = view.findViewById(R.id.use_count);
		use_count.setVisibility(View.INVISIBLE);
			
	}
	
	/**
	 * Finishes the host activity and, if the recorder is running, stops and releases it.
	 * MediaRecorder.stop throws a RuntimeException when no audio was captured; catching it lets
	 * release still run.
	 */
	public void stopRecording(){
		((Activity)mContext).finish();
		if (recorder != null && isStart == true) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			isStart = false;
		}
	}
	
	/**
	 * Home, call, star and sym are consumed and ignored. Back acts like the exit button. Every
	 * other key is left unhandled (false), since the activity's onKeyDown calls this method.
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = true;
		switch (keyCode) {
		default:
			retValue = false;
			break;
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_STAR:
		case KeyEvent.KEYCODE_SYM:
			break;
		case KeyEvent.KEYCODE_BACK:
			if(button_exit != null){
				button_exit.performClick();
			}
			break;
		}
		return retValue;
	}

	/**
	 * The first click starts a recording. The next click stops it, reveals the use button and
	 * turns exit into delete.
	 */
	class RecordToggleListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (v == button_start) {
				if (!isRecorded) {
					isRecorded = true;
					mStatusText.setText(R.string.recording_doing);
					mStatusText.setVisibility(View.VISIBLE);
					button_start.setImageResource(R.drawable.voice_start_doing);
					timer.setBase(SystemClock.elapsedRealtime());
					timer.start();
					startRecording();
				} else {
					if (recorder != null && isStart == true && recorder != null) {
						try {
							recorder.stop();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						recorder.release();
						isStart = false;
					}
					use.setVisibility(View.VISIBLE);
					button_exit.setImageResource(R.drawable.camera_delete_selector);
					button_start.setImageResource(R.drawable.voice_start_after);
					mStatusText.setText(R.string.recording_end);
					timer.stop();
				}
			}
		}

		/**
		 * Writes to a file named after the current time, to the second, under
		 * AppConstants.FILE_DIR, creating the directory if needed. If prepare or start fails,
		 * isStart stays false, the recorder is released and the UI reset, so the next click starts
		 * over.
		 */
		private void startRecording() {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			File dir = new File(AppConstants.FILE_DIR);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Date curDate = new Date();
			String str = simpledateformat.format(curDate);
			path = AppConstants.FILE_DIR + "/" + str + ".amr";
			recorder.setOutputFile(path);
			try {
				recorder.prepare();
				recorder.start();
				isStart = true;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (!isStart) {
				recorder.release();
				recorder = null;
				isRecorded = false;
				timer.stop();
				mStatusText.setText(R.string.recording_end);
				mStatusText.setVisibility(View.GONE);
				button_start.setImageResource(R.drawable.voice_start_before);
			}
		}
	}

	/**
	 * Stops and releases a recorder still running when the fragment is destroyed without a stop
	 * click.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (recorder != null && isStart == true) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			isStart = false;
		}
	}

}
