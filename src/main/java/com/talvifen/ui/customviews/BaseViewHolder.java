/*
 * Base for holders that build their own view, tag it with themselves, and rebind whenever data is
 * set.
 */
package com.talvifen.ui.customviews;

import android.view.View;

public abstract class BaseViewHolder<Data> {
	protected int mPosition;
	protected View mRootView;
	protected Data mData;

	/**
	 * createView runs inside this constructor, before any subclass field initializers have run.
	 */
	public BaseViewHolder() {
		mRootView = createView();
		mRootView.setTag(this);
	}

	public View getRootView() {
		return mRootView;
	}

	public abstract View createView();

	public abstract void bindView();

	public void setData(Data data) {
		mData = data;
		bindView();
	}

	public Data getData() {
		return mData;
	}
}
