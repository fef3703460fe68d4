/*
 * Adapter that shows one row per title, each inflated from a layout holding the title text and the
 * background image resource at the same index.
 */
package com.selnedor.ui.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.pn.R;

public class TitleImageAdapter extends BaseAdapter {
	private String[] title;

	private Context mContext;

	private int[] image;

	public TitleImageAdapter(Context mContext, String[] title, int[] image) {
		this.title = title;
		this.mContext = mContext;
		this.image = image;
	}

	@Override
	public int getCount() {
		// A null title array yields an empty list; image must have at least as many entries as
		// title, or getView runs past its end.
		return title == null ? 0 : title.length;
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		// A new row is inflated on every call; the view passed in is not reused.
		LinearLayout ll = (LinearLayout) LayoutInflater.from(this.mContext).inflate(R.layout.btnset_item_pn, null);
		ImageView iv_image = (ImageView) ll.findViewById(R.id.iv_image);	
		TextView tv_text = (TextView) ll.findViewById(R.id.tv_text);			
		tv_text.setText(this.title[position]);
		iv_image.setBackgroundResource(this.image[position]);
		return ll;
	}
}
