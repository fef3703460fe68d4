/*
 * Shows one editable field row. bindFieldWithIdAndKey looks up the title TextView and EditText
 * children and fills them, and the getters read the user's entry back, falling back to the bound
 * value kept as a hint. The shorter bind methods funnel into that one with a default id and key.
 * setType, setInputType and setFilters act on the EditText, so they only work after a bind call.
 * Length, required flag and limits are only held here for the caller; no check in this class
 * applies them.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

/**
 * 字段布局类-添加和编辑项
 */
public class EquipEditLayout extends LinearLayout {
	
	private EquipBoolLayout.FieldLayoutListener mListener;
	
	private String fieldType;
	private String lenght, isRequired, upperLimit, floorLimit;// 字段长度、是否必填、上限、下限
	
	private ImageView mIvArrow;
	private TextView mTvText, mTvDetail,mTvSort;
	private EditText mTvContent;
	private long paramId;
	private int sort;
	private int position;
	private int isImage;
	private int isScan;
	private String pmpKey;
	private String imageId = "";
	private String scanComment = "";

	private boolean mHasChange = false;

	private Context mContext;
	private Activity mActivity;

	public EquipEditLayout(Context context) {
		super(context);
		this.mContext = context;
		// The context must be an Activity in every constructor; any other Context makes this cast
		// throw ClassCastException.
		this.mActivity = (Activity) context;
	}

	public EquipEditLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		this.mActivity = (Activity) context;
	}

	@SuppressLint("NewApi")
	public EquipEditLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		this.mActivity = (Activity) context;
	}
	
	public void setFieldLayoutListener(EquipBoolLayout.FieldLayoutListener mListener){
		this.mListener = mListener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	public void bindField(String title, String text){
		// Passes -1 when the caller has no parameter id, and bindFieldWithId in turn passes an
		// empty key.
		bindFieldWithId(title, text, -1);
	}
	
	public void bindFieldWithId(String title, String text,long paramId){
		bindFieldWithIdAndKey(title, text, paramId, "");
	}
	
	/**
	 * 绑定标题、内容、参数Id和参数编码
	 */
	public void bindFieldWithIdAndKey(String title, String text,long paramId,String pmpKey){
		// The views are looked up here, not in the constructors, so the children tv and et must
		// already be inflated into this layout, and every method that touches them needs this bind
		// call first.
		mTvText = (TextView) findViewById(R.id.tv);
		mTvContent = (EditText) findViewById(R.id.et);
		// 标题
		mTvText.setText(title);
		// 参数id
		this.paramId = paramId;
		// 参数编码
		this.pmpKey = pmpKey;
		if(AppUtils.isEmpty(text)){
			// 内容
			mTvContent.setText("");
		} else {
			// A non-empty value is shown as a hint rather than as text, so the user can type over
			// it without deleting it first.
			mTvContent.setHint(text);
			final String hint = mTvContent.getHint().toString();
			// Hides the hint while the field has focus and restores the saved copy when focus
			// leaves, so an unedited field keeps showing the bound value.
			mTvContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						mTvContent.setHint(null);
					} else {
						mTvContent.setHint(hint);
					}
				}
			});
		}
	}

	public String getText() {
		return mTvText.getText().toString();
	}

	public String getContent() {
		String str = mTvContent.getText().toString();
		// Falls back to the hint, so an untouched field reports the bound value: bound as "12"
		// with nothing typed gives "12", while typing "15" gives "15".
		if(AppUtils.isEmpty(str) && mTvContent.getHint() != null){
			str = mTvContent.getHint().toString();
		}
		return str;
	}
	
	public String getDetail() {
		return mTvDetail == null ? "" : mTvDetail.getText().toString();
	}

	public long getParamId(){
		return this.paramId;
	}
	
	public String getPmpKey(){
		return this.pmpKey;
	}
	
	public void setInputType(int type){
		mTvContent.setInputType(type);
	}
	
	public void setFilters(InputFilter[] filters){
		mTvContent.setFilters(filters);
	}
	
	public boolean isContentEmpty(){
		// True only when nothing is typed and no hint is set, which happens when the field was
		// bound with an empty value and left blank.
		return AppUtils.isEmpty(mTvContent.getText().toString()) 
				&& TextUtils.isEmpty(mTvContent.getHint());
	}
	
	public String getType() {
		return fieldType;
	}

	public void setType(String type) {
		fieldType = type;
		if ("num".equals(fieldType)) {
			// DigitsKeyListener(false, true) accepts digits and a decimal point but no sign, and
			// it replaces the EditText's current key listener.
			mTvContent.setKeyListener(new DigitsKeyListener(false,true));
		}
	}
	
	public String getLenght() {
		return lenght;
	}

	public void setLenght(String lenght) {
		this.lenght = lenght;
	}
	
	public String getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(String isRequired) {
		this.isRequired = isRequired;
	}
	
	public String getUpperLimit() {
		return upperLimit;
	}

	public void setUpperLimit(String upperLimit) {
		this.upperLimit = upperLimit;
	}
	
	public String getFloorLimit() {
		return floorLimit;
	}

	public void setFloorLimit(String floorLimit) {
		this.floorLimit = floorLimit;
	}
	
	public int getIsImage() {
		return isImage;
	}

	public int getIsScan(){
		return isScan;
	}

	public int getSort() {
		return sort;
	}
	
	public int getPosition() {
		return position;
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

}
