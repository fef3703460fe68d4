/*
 * Form row for a photo attachment, built from an inflated layout that must sit inside an Activity
 * because every constructor casts the context. bindField looks up the label and photo icon, keeps
 * the content and detail strings, and makes the icon launch QPIMediaActivity with video and voice
 * hidden. Before launching, it stores this row in SafeFormActivity.Currentlayout and uses request
 * code 2336, so the host activity's result handling can find the row that asked. The remaining
 * getters and setters hold the values a form reads back, and needsValue decides whether the row
 * must be filled.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.pn.R;
import com.talvifen.security.ui.SafeFormActivity;
import com.talvifen.util.AppUtils;

public class EquipAttachLayout extends LinearLayout {
	private Context mContext;
	private Activity mActivity;

	private TextView mTvColName, mTvDetail;
	private String mTvContent;
	private String mDetail = "";

	private ImageView mIvArrow, mIvphoto;
	private FieldLayoutListener mListener;
	private long paramId;
	private String pmpKey;
	private String fieldType;
	private int position;

	private boolean mHasChange = false;
	private TextView mTvSort;
	private int isImage;
	private int isScan;
	private String isRequired;
	private int sort;
	private String locationName;

	/**
	 * Empty strings, not null, until a setter replaces them.
	 */
	private String imageId = "";
	private String scanComment = "";
	private boolean isComera=false;

	public EquipAttachLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		// Throws ClassCastException if the view is created from a non-Activity context.
		this.mActivity = (Activity) context;
	}

	public EquipAttachLayout(Context context) {
		super(context);
		this.mContext = context;
		this.mActivity = (Activity) context;
	}

	@SuppressLint("NewApi")
	public EquipAttachLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		this.mActivity = (Activity) context;

	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public void setFieldLayoutListener(FieldLayoutListener l) {
		this.mListener = l;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Same as bindField with an empty pmpKey.
	 */
	public void setupField(String text, String detail, String content,
			long paramId) {
		bindField(text, detail, content, paramId, "");
	}

	public void bindField(String text, String detail, String content,
			long paramId, String pmpKey) {
		// Children are looked up on each bind, so this must run after the row's layout has been
		// inflated.
		mTvColName = (TextView) findViewById(R.id.tv);
		mIvphoto = (ImageView) findViewById(R.id.ivphoto);

		mTvContent = content;
		mDetail = detail;

		mIvphoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					Intent intent = new Intent(mActivity, QPIMediaActivity.class);
					intent.putExtra("hideVideo", true);
					intent.putExtra("hideVoice", true);
					// The location name is passed only when one was set.
					if(!AppUtils.isEmpty(locationName)) {
						intent.putExtra("locationName", locationName);
					}
					SafeFormActivity.Currentlayout = EquipAttachLayout.this;
					mActivity.startActivityForResult(intent, 2336);
			}
		});

		mTvColName.setText(text);
		this.paramId = paramId;
		this.pmpKey = pmpKey;

	}

	public void setContent(String text) {
		// Uses -1 as the paramId.
		this.setContentWithId(text, -1);
	}

	public void setContentWithId(String text, long paramId) {
		// Rebinding with empty detail and content clears both, and text becomes the label.
		this.setupField(text, "", "", paramId);
	}

	public String getText() {
		// Valid only after bindField has found the label view.
		return mTvColName.getText().toString();
	}

	public String getContent() {
		return mTvContent;
	}

	public String getDetail() {
		return mDetail;
	}

	public void setParamId(long paramId) {
		this.paramId = paramId;
	}

	public long getParamId() {
		return paramId;
	}

	public String getPmpKey() {
		return pmpKey;
	}

	public boolean needsValue() {
        // A camera row never requires a value. Otherwise only the exact string "Y" does, so "y" or
        // null gives false.
        return !isComera ? "Y".equals(isRequired) : false;
    }
	public String getType() {
		return fieldType;
	}

	public void setType(String type) {
		this.fieldType = type;
	}
	
	public void setCamera(boolean isCamera){
		this.isComera=isCamera;
	}

	public String getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(String isRequired) {
		this.isRequired = isRequired;
	}

	public int getIsImage() {
		return isImage;
	}

	public int getIsScan() {
		return isScan;
	}

	public int getSort() {
		return sort;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getScanComment() {
		return scanComment;
	}

	public void setScanComment(String scanComment) {
		this.scanComment = scanComment;
	}

	public interface FieldLayoutListener {

	}

}
