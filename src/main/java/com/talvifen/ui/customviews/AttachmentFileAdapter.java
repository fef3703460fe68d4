/*
 * Feeds a list of media attachments into a grid as square image cells, each side three-sixteenths
 * of the screen width. Each bind tags the cell with its attachment type and starts an
 * ImageLoadTask that fills the cell later.
 */
package com.talvifen.ui.customviews;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvifen.model.MediaAttachment;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

public class AttachmentFileAdapter extends BaseAdapter {

	private ArrayList<MediaAttachment> mDataList;
	private Context context;
	private int ivWidth;

	public AttachmentFileAdapter(ArrayList<MediaAttachment> dataList, Context c) {
		mDataList = dataList;
		context = c;
		
		// The context must be an Activity or this cast fails. Integer math: a 1080-pixel-wide
		// screen gives 1080*3/16 = 202 pixels.
		ivWidth = AppUtils.getScreenSize((Activity) context).width * 3 / 16;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ItemHolder {
		public ImageView ibMediaFile;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ItemHolder holder = new ItemHolder();
		if (v == null) {
			v = LayoutInflater.from(context).inflate(
					R.layout.attachment_file_gridview_item, null);
			holder.ibMediaFile = (ImageView) v
					.findViewById(R.id.iv_attachment_file);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ivWidth, ivWidth);
			holder.ibMediaFile.setLayoutParams(lp);
			v.setTag(holder);
		} else {
			holder = (ItemHolder) v.getTag();
		}
		// When the task finishes it compares this tag with its item's type, so a reused cell now
		// showing another type does not get a stale picture.
		holder.ibMediaFile.setTag(mDataList.get(position).type);
		new ImageLoadTask(mDataList.get(position), holder, ivWidth,
				ivWidth).execute();
		return v;
	}

}
