/*
 * Edits a list of category summaries that the caller passes in under "moreCate" and returns the
 * edited list. Each summary is drawn as a MoreCateLayout row, and every change rebuilds all rows
 * from mMoreCateLists. New categories come back from CateOneActivity as a path of Cate objects,
 * and mCateThirds together with mAddedCateIds stops the same last-level id from being added twice.
 * Rows report count edits and delete requests back through the two listener callbacks. Submitting
 * checks that no row has an empty count and then returns the list with RESULT_OK.
 */
package com.talvifen.maintain.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.model.Cate;
import com.talvifen.model.CateSummary;
import com.talvifen.pn.R;
import com.talvifen.ui.customviews.MoreCateLayout;

import java.util.ArrayList;
import java.util.IdentityHashMap;

public class CateMoreActivity extends BaseFlingActivity implements View.OnClickListener, MoreCateLayout.CateNumChangedListener, MoreCateLayout.DeleteMoreCateListener {
	private TextView mTvTitle;
	private Button mBtnTextRight;
	
	private LinearLayout mNewCateLayout;
	private TextView mTvNewCate;
	
	private LinearLayout mContentLayout;
	private ArrayList<CateSummary> mMoreCateLists;
	/**
	 * Last-level category ids added on this screen; only these are checked for duplicates, so
	 * summaries passed in are not.
	 */
	private ArrayList<String> mCateThirds;
	/**
	 * Keyed by object identity, so each summary added here maps back to its id no matter how
	 * CateSummary defines equality; deletion uses it to free the id again.
	 */
	private IdentityHashMap<CateSummary, String> mAddedCateIds = new IdentityHashMap<CateSummary, String>();
	private LayoutInflater mLayoutInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_cate);
		mMoreCateLists = (ArrayList<CateSummary>) getIntent().getSerializableExtra("moreCate");
		ensureMoreCateList();
		initViews();
	}
	
	private void initViews() {
		// title
		mTvTitle = (TextView) this.findViewById(R.id.tvTitle);
		if(mTvTitle != null){
			mTvTitle.setText(getString(R.string.more_cate));
		}
		mCateThirds = new ArrayList<String>();
		mLayoutInflater = getLayoutInflater();
		
		mContentLayout = (LinearLayout) findViewById(R.id.content_layout);
		mNewCateLayout = (LinearLayout) findViewById(R.id.new_cate);
		mNewCateLayout.setOnClickListener(this);
		mTvNewCate = (TextView) findViewById(R.id.tvContent);
		mTvNewCate.setText(R.string.create_cate);
		Button btnRight = (Button) this.findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		mBtnTextRight = (Button) this.findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);
		refreshContentViews();
	}

	private void ensureMoreCateList() {
		if(mMoreCateLists == null){
			mMoreCateLists = new ArrayList<CateSummary>();
		}
	}

	private void refreshContentViews() {
		// All rows are rebuilt each time, so the children always match mMoreCateLists one for one
		// and in the same order.
		mContentLayout.removeAllViews();
		MoreCateLayout moreCateLayout;
		for (int i = 0; i < mMoreCateLists.size(); i++) {
			moreCateLayout = (MoreCateLayout) mLayoutInflater.inflate(R.layout.more_cate_item, null);
			moreCateLayout.setDeleteMoreCateListener(this);
			moreCateLayout.setCateNumChangedListener(this);
			moreCateLayout.setContent(mMoreCateLists.get(i));
			mContentLayout.addView(moreCateLayout);
		}
		// An empty list hides the container instead of showing an empty area.
		if(mContentLayout.getChildCount() < 1){
			mContentLayout.setVisibility(View.GONE);
		}else{
			mContentLayout.setVisibility(View.VISIBLE);
		}
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onClick(View v) {
		if (v == mBtnTextRight) {
			boolean submit = true;
			// Stops at the first row with an empty count, shows one toast and does not submit.
			for (int i = 0; i < mContentLayout.getChildCount(); i++) {
				if(((MoreCateLayout)mContentLayout.getChildAt(i)).isCateNumEmpty()){
					submit = false;
					Toast.makeText(this, getString(R.string.cate_number) + getString(R.string.not_null), Toast.LENGTH_SHORT).show();
					break;
				}
			}
			if (!submit) {
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("moreCate", mMoreCateLists);
			setResult(RESULT_OK, intent);
			finish();
		} else if (v == mNewCateLayout) {
			Intent intent = new Intent(this, CateOneActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (RESULT_OK == resultCode) {
			// The path runs from top to bottom level and must not be empty. For a path [A, B, C],
			// the id and man-hours come from C and the count starts at "1".
			ArrayList<Cate> cateLms = data.getParcelableArrayListExtra("cate");
			if (cateLms != null) {
				Cate lastCate = cateLms.get(cateLms.size() - 1);
				String cateId = lastCate.getCateId();
				CateSummary cateSummary = new CateSummary();
				cateSummary.setCateList(cateLms);
				cateSummary.setCateNum("1");
				cateSummary.setManHour(lastCate.getManHour());
				
				// Adding the same last-level category again is ignored, but the rows are still
				// rebuilt.
				if (!mCateThirds.contains(cateId)) {
					mMoreCateLists.add(mMoreCateLists.size(), cateSummary);
					mCateThirds.add(cateId);
					mAddedCateIds.put(cateSummary, cateId);
				}
				refreshContentViews();
			}
		}
	}

	@Override
	public void onDeleteMoreCate(final CateSummary cateSummary) {
		// The index is taken before the dialog opens. Choosing any item in the dialog deletes that
		// entry, because which is not checked.
		final int index = mMoreCateLists.indexOf(cateSummary);
		new AlertDialog.Builder(this).setTitle(getString(R.string.tips)).setItems(R.array.item_long_click3, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removing from the list returns the summary and the map gives back its id, which
				// is then freed. Because that id is a String, remove(Object) is used; summaries
				// that were passed in have no map entry, so no id is freed for them.
				mCateThirds.remove(mAddedCateIds.remove(mMoreCateLists.remove(index)));
				refreshContentViews();
			}
		}).show();
	}

	@Override
	public void onCateNumChanged(CateSummary cateSummary, String content) {
		// Finds the row's summary by equality and stores the edited count on it, which is what
		// submit later returns.
		int index = mMoreCateLists.indexOf(cateSummary);
		mMoreCateLists.get(index).setCateNum(content);
	}

}
