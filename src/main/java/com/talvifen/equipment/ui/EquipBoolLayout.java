/*
 * Form row showing a normal/abnormal flag that the user flips by tapping. bindField converts the
 * stored value into display text, turning "1" and "0" into the localized normal and abnormal
 * strings. It also sets the flag image to match and installs a click listener that toggles it.
 * getContent then returns the localized text rather than "1" or "0". The row must be created
 * inside an Activity because each constructor casts the context.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.pn.R;

public class EquipBoolLayout extends LinearLayout {
	private Context mContext;
	private Activity mActivity;

	private TextView mTvColName, mTvDetail;
	private String mTvContent;
	private ImageView mIvBool, mIvArrow;
	private FieldLayoutListener mListener;
	private long paramId;
	private String pmpKey;
	private String fieldType;
	private int position;
	private boolean mChecked = false;
	private boolean mHasChange = false;
	private TextView mTvSort;
	private int isImage;
	private int isScan;
	private String isRequired;
	private int sort;


	/**
	 * Empty strings until a setter replaces them.
	 */
	private String imageId = "";
	private String scanComment = "";

	public EquipBoolLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.mActivity = (Activity) context;
	}

	public EquipBoolLayout(Context context) {
		super(context);
		this.mContext = context;
		this.mActivity = (Activity) context;
	}

	@SuppressLint("NewApi")
	public EquipBoolLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		this.mActivity = (Activity) context;

	}

	public void setFieldLayoutListener(FieldLayoutListener l) {
		this.mListener = l;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void setupField(String text, String detail, String content,
						   long paramId) {
		// Binds with an empty pmpKey.
		bindField(text, detail, content, paramId, "");
	}

	public void bindField(String text, String detail, String content,
						  long paramId, String pmpKey) {
		mTvColName = (TextView) findViewById(R.id.tv);

		mIvBool = (ImageView) findViewById(R.id.ivBool);

		// Any value other than "1" or "0" is kept as is. For example, "0" shows the abnormal text,
		// while "x" keeps "x" as content but still draws the abnormal flag.
		mTvContent = "1".equals(content) ? mContext.getString(R.string.equip_nomal) :
				"0".equals(content) ?  mContext.getString(R.string.equip_abnomal) :content;
		// The localized normal string also counts as checked, so a value read back from getContent
		// and bound again keeps its state.
		mChecked =  	"1".equals(content) || mContext.getString(R.string.equip_nomal).equals(content)
						? true : false;
		mIvBool.setBackgroundResource(mChecked ? R.drawable.equipment_nomal_flag
				: R.drawable.equipment_abnormal_flag);
		// Selected state and background are both set, so the image reflects mChecked either way.
		mIvBool.setSelected(mChecked);
		mIvBool.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// After any tap the content is one of the two localized strings, whatever it was
				// before.
				mChecked = !mChecked;
				mIvBool.setSelected(mChecked);
				if (mChecked) {
					mTvContent =mContext.getResources().getString(R.string.equip_nomal);
					mIvBool.setBackgroundResource(R.drawable.equipment_nomal_flag);
				} else {
					mTvContent = mContext.getResources().getString(R.string.equip_abnomal);
					mIvBool.setBackgroundResource(R.drawable.equipment_abnormal_flag);
				}
			}
		});

		mTvColName.setText(text);

		this.paramId = paramId;
		this.pmpKey = pmpKey;

	}

	public void setContent(String text) {
		// setContent("Pump") makes "Pump" the label with empty content, which shows the abnormal
		// flag.
		this.setContentWithId(text, -1);
	}

	public void setContentWithId(String text, long paramId) {
		this.setupField(text, "", "", paramId);
	}

	public String getText() {
		return mTvColName.getText().toString();
	}

	public String getContent() {
		return mTvContent;
	}

	public String getDetail() {
		// Returns "" while mTvDetail is null.
		return mTvDetail == null ? "" : mTvDetail.getText().toString();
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

	public String getType() {
		return fieldType;
	}

	public void setType(String type) {
		this.fieldType = type;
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
