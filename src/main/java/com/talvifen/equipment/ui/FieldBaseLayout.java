/*
 * Abstract inspection-field row that binds one JSON field description to views supplied by a
 * subclass and shows that field's attachment thumbnails. bindData must run first: it calls
 * initViews, which takes the sort, name, detail, arrow and grid views from the five abstract
 * getters, then fills them and stores the parsed values. loadAttachments turns the attachs JSON
 * into FilePath entries that AttachAdapter shows in the grid, and tapping a thumbnail opens
 * InnerAttachActivity. checkCaptureRequired combines the photograph and scan flags with the
 * imageId and scanComment that callers set later, and launches a capture screen using the row
 * position as request code.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.camera.QPIMediaActivity;
import com.talvifen.model.inspect.FilePath;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;
import com.selnedor.util.NoticeLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FieldBaseLayout extends LinearLayout {

	/**
	 * Set to true while binding when the type is "default", and by subclasses through setHasChange
	 * after an accepted user edit; read through isChanged.
	 */
	private boolean hasChange = false;

	/**
	 * Cast from the context in each constructor, so a row must be built with an Activity context
	 * or construction throws ClassCastException; used to start capture screens for a result.
	 */
	protected Activity mActivity;
	protected Context mContext;

	private TextView mTvSort;
	private TextView mTvColName;
	private TextView mTvDetail;
	private ImageView mIvArrow;
	private GridView mGridView;

	private int sort;
	private long paramId;
	/**
	 * isImage and isScan hold the photograph and scan flags from the JSON; only the value 1 makes
	 * checkCaptureRequired demand a capture.
	 */
	private int isImage;
	private int isScan;
	private String pmpKey;
	/**
	 * imageId and scanComment start empty, so a field that needs a photo or scan keeps blocking
	 * edits until a caller stores a non-empty value through setImageId or setScanComment.
	 */
	private String imageId = "";
	private String scanComment = "";
	/**
	 * Row position from bindData; passed as the request code to startActivityForResult, so the
	 * host activity can tell which row a capture result belongs to.
	 */
	private int position;
	private String fieldType;

	/**
	 * Recreated on each bind; the same list object is handed to the adapter and put into the
	 * viewer intent.
	 */
	private List<FilePath> mAttachs;

	public FieldBaseLayout(Context context) {
		super(context);
		mContext = context;
		mActivity = (Activity) mContext;
	}

	public FieldBaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mActivity = (Activity) mContext;
	}

	@SuppressLint("NewApi")
	public FieldBaseLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mActivity = (Activity) mContext;
	}

	protected FieldLayoutListener mListener;

	public void setFieldLayoutListener(FieldLayoutListener l) {
		mListener = l;
	}

	public interface FieldLayoutListener {

	}

	/**
	 * Runs only inside bindData, so the view fields stay null, and getColName or setColName would
	 * throw, until a non-empty item has been bound.
	 */
	private void initViews() {
		mIvArrow = getArrowView();
		mTvSort = getSortView();
		mTvColName = getColNameView();
		mTvDetail = getDetailView();
		mGridView = getGridView();
	}

	protected abstract ImageView getArrowView();

	protected abstract TextView getSortView();

	protected abstract TextView getColNameView();

	protected abstract TextView getDetailView();

	protected abstract GridView getGridView();

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * A null or empty JSON object is ignored and every field keeps its previous value. Missing
	 * keys fall back to the opt defaults (0 for numbers, empty string for text), so a missing sort
	 * shows "0".
	 */
	protected void bindData(JSONObject item, String type, int position) {
		if (item != null && item.length() > 0) {
			initViews();
			paramId = item.optLong("paramId");
			pmpKey = item.optString("pmpKey");
			isImage = item.optInt("photograph");
			isScan = item.optInt("scan");
			sort = item.optInt("sort");
			fieldType = type;
			this.position = position;
			String colName = item.optString("colName");
			if ("default".equals(type)) {
				hasChange = true;
			}
			mTvSort.setText(String.valueOf(sort));
			mTvColName.setText(colName);
			mTvDetail.setText(item.optString("detail"));
			// The expand arrow appears only when there is detail text to expand.
			if (AppUtils.isEmpty(mTvDetail.getText().toString())) {
				mIvArrow.setVisibility(View.GONE);
			} else {
				mIvArrow.setVisibility(View.VISIBLE);
			}
			// Each tap flips the detail view's visibility and swaps the arrow icon to match; if
			// the detail starts visible, the first tap hides it.
			mIvArrow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mTvDetail.getVisibility() == View.VISIBLE) {
						mTvDetail.setVisibility(View.GONE);
						mIvArrow.setBackgroundResource(R.drawable.arrow_down2);
					} else {
						mTvDetail.setVisibility(View.VISIBLE);
						mIvArrow.setBackgroundResource(R.drawable.arrow_up2);
					}
				}
			});

			// A fresh list on each bind keeps attachments from an earlier bind out of this row.
			mAttachs = new ArrayList<FilePath>();

			loadAttachments(item.optString("attachs"));
		}
	}

	/**
	 * An empty string leaves the list empty and hides the grid. A parse error is printed and keeps
	 * the entries added before the failing element: for example, in a three-element array whose
	 * second element is not an object, only one thumbnail is shown.
	 */
	private void loadAttachments(String attachs) {

		if (!TextUtils.isEmpty(attachs)) {
			try {
				mAttachs.clear();
				JSONArray array = new JSONArray(attachs);
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					FilePath attach = new FilePath();
					// Only the path key is copied into each FilePath; any other attachment keys
					// are ignored.
					attach.setPath(item.optString("path"));
					mAttachs.add(attach);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (mAttachs.size() > 0) {
			mGridView.setVisibility(View.VISIBLE);
			mGridView.setAdapter(new AttachAdapter(mContext, mAttachs));
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> av, View view,
						int position, long id) {

					Intent intent = new Intent(mContext,
							InnerAttachActivity.class);
					// The viewer receives the whole attachment list together with the tapped
					// index.
					intent.putExtra("extra_data_name", (Serializable) mAttachs);
					intent.putExtra("position", position);
					mContext.startActivity(intent);

				}
			});
		} else {
			mGridView.setVisibility(View.GONE);
		}

	}

	/**
	 * Grid adapter for attachment thumbnails. It loads each path through the shared ImageLoader
	 * with rounded corners and with memory and disk caching.
	 */
	class AttachAdapter extends BaseAdapter {
		private Context mContext;
		private List<FilePath> mList;
		private LayoutParams mLayoutParams;

		private ImageLoader mImageLoader = ImageLoader.getInstance();
		private DisplayImageOptions mOptions;

		public AttachAdapter(Context context, List<FilePath> list) {
			mContext = context;
			mList = list;
			// No placeholder drawables are set, so a cell keeps its current image until the load
			// finishes; failures are handled in the listener below.
			mOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading((Drawable) null)
					.showImageForEmptyUri((Drawable) null)
					.showImageOnFail((Drawable) null)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.displayer(new RoundedBitmapDisplayer(20))
					.build();
			// Each thumbnail is a square one sixth of the screen width: a 1080 px screen gives 180
			// by 180.
			int width = AppUtils.getScreenSize((Activity) mContext).width;
			int height = width / 6;
			mLayoutParams = new LinearLayout.LayoutParams(width / 6, height);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A cell is inflated only when there is no recycled view to reuse, and its ImageView
			// is cached in a ViewHolder tag. The size is applied only at inflation, which is
			// enough because every cell has the same size.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.attachment_file_gridview_item, null);
				viewHolder = new ViewHolder();
				viewHolder.ivImage = (ImageView) convertView
						.findViewById(R.id.iv_attachment_file);
				viewHolder.ivImage.setLayoutParams(mLayoutParams);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final String path = mList.get(position).getPath();
			// An empty path gets the logo as its background and no load is started.
			if (TextUtils.isEmpty(path)) {
				viewHolder.ivImage.setBackgroundResource(R.drawable.about_logo);
			} else {
				loadImage(path, viewHolder.ivImage);
			}

			return convertView;
		}

		private void loadImage(String imageUri, ImageView iv) {
			mImageLoader.displayImage(imageUri, iv, mOptions,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							NoticeLogger.info("onLoadingStarted imageUri:" + imageUri);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// A failed load replaces the cell's image with the logo.
							NoticeLogger.info("onLoadingFailed imageUri:" + imageUri);
							((ImageView) view).setImageResource(R.drawable.about_logo);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							NoticeLogger.info("onLoadingComplete imageUri:" + imageUri);
							// The displayer has already shown the rounded bitmap; only a null one needs the logo.
							if (loadedImage == null) {
								((ImageView) view)
										.setImageResource(R.drawable.about_logo);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							NoticeLogger.info("onLoadingCancelled imageUri:" + imageUri);
						}

					});
		}

		class ViewHolder {
			ImageView ivImage;
		}

	}

	// Opens the photo or scan screen if one is still required; true once nothing is missing.
	protected boolean checkCaptureRequired() {
		// The photo is checked before the scan. A field that needs both opens the camera first and
		// asks for a scan only on a later call, once imageId is set.
		if (isImage == 1) {
			NoticeLogger.info("需要拍照");
			if (TextUtils.isEmpty(imageId)) {
				NoticeLogger.info("还没拍照");
				// The view tag records which capture was launched; it overwrites any earlier tag,
				// such as the true that FieldEditLayout sets on required rows.
				setTag("image");
				Intent intentCamera = new Intent(
						mContext,
						QPIMediaActivity.class);
				intentCamera.putExtra("hideVideo", true);
				intentCamera.putExtra("hideVoice", true);
				// Returning false tells the caller to drop the user's action; the result is
				// delivered to the host activity's onActivityResult with this row's position as
				// request code.
				mActivity.startActivityForResult(
						intentCamera, position);
				return false;
			} else {
				NoticeLogger.info("已经拍照");
			}
		}

		if (isScan == 1) {
			NoticeLogger.info("需要扫码");
			if (TextUtils.isEmpty(scanComment)) {
				NoticeLogger.info("还没扫码");
				setTag("scan");
				Intent intentCapture = new Intent(
						mContext,
						CaptureActivity.class);
				mActivity.startActivityForResult(
						intentCapture,
						position);
				return false;
			} else {
				NoticeLogger.info("已经扫码");
			}
		}
		return true;
	}

	public String getColName() {
		return mTvColName.getText().toString();
	}

	public void setColName(String colName) {
		mTvColName.setText(colName);
	}

	public String getDetail() {
		return mTvDetail.getText().toString();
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

	public boolean isChanged() {
		return hasChange;
	}

	public void setHasChange(boolean hasChange) {
		this.hasChange = hasChange;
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
