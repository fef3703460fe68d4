/*
 * Row with no input of its own. It keeps FieldBaseLayout's binding unchanged and only maps the
 * five required views to the ivArrow, tvSort, tv, tvDetail and gridview ids of its inflated
 * layout. A row bound with type "default" reports isChanged as true without any edit, because the
 * base sets that flag while binding.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.pn.R;

import org.json.JSONObject;

public class FieldDefaultLayout extends FieldBaseLayout {

	public FieldDefaultLayout(Context context) {
		super(context);
	}

	public FieldDefaultLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public FieldDefaultLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void bindData(final JSONObject item, String type, int position) {
		// There is no null check here because the base bindData already ignores a null or empty
		// item.
		super.bindData(item, type, position);

	}

	@Override
	protected ImageView getArrowView() {
		return (ImageView) findViewById(R.id.ivArrow);
	}

	@Override
	protected TextView getSortView() {
		return (TextView) findViewById(R.id.tvSort);
	}

	@Override
	protected TextView getColNameView() {
		return (TextView) findViewById(R.id.tv);
	}

	@Override
	protected TextView getDetailView() {
		return (TextView) findViewById(R.id.tvDetail);
	}

	@Override
	protected GridView getGridView() {
		return (GridView) findViewById(R.id.gridview);
	}

}
