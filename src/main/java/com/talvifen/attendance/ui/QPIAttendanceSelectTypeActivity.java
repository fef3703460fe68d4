/*
 * Lists the sign types read from the app's content provider and returns the one the user taps to
 * the caller as the "signType" extra with RESULT_OK. The list is filled once in onCreate from a
 * cursor. The inner adapter binds each row with an alternating background and a position tag, and
 * the shared row click listener uses that tag to find the chosen type.
 */
package com.talvifen.attendance.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.model.SignType;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;

public class QPIAttendanceSelectTypeActivity extends BaseFlingActivity {

	private TextView mTvTitle;
	private LayoutInflater mInflater;
	private ListView lstSignTypeList;

	private Context mContext;
	private TypeAdapter mAdapter = new TypeAdapter();

	private ArrayList<SignType> mSignTypes;

	Intent mIntent;

	private boolean isLineHighlight = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance_select_type);
		mInflater = getLayoutInflater();
		mContext = this;
		initViews();

		// Each cursor row becomes one SignType holding its signTypeId and signTypeName columns, in
		// the order the provider returns them; a null or empty cursor leaves the list empty, and
		// the cursor is closed in either case.
		mSignTypes = new ArrayList<SignType>();
		Cursor cur = getContentResolver().query(QPIPhoneProvider.SIGN_TYPE_URI, null, null, null, null);
		if (null != cur && cur.moveToFirst()) {
			SignType type;
			do {
				type = new SignType();
				type.setSignTypeId(cur.getString(cur.getColumnIndex("signTypeId")));
				type.setSignTypeName(cur.getString(cur.getColumnIndex("signTypeName")));
				mSignTypes.add(type);
			} while (cur.moveToNext());
		}
		if(null != cur){
			cur.close();
		}
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	public void onBtnRightClicked(View view) {

	}

	private void initViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(R.string.select_sign_type);
		}

		// Kept so that the selection can be returned in the same intent that started this screen.
		mIntent = getIntent();

		lstSignTypeList = (ListView) findViewById(R.id.lst_sign_type_list);
		lstSignTypeList.setAdapter(mAdapter);
	}

	public class TypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (mSignTypes == null) {
				return 0;
			} else {
				return mSignTypes.size();
			}
		}

		@Override
		public Object getItem(int position) {
			if (mSignTypes == null) {
				return null;
			} else {
				return mSignTypes.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TypeViewHolder holder;
			// getView is only asked for positions below getCount, which is 0 while the list is
			// null, so this lookup runs only on a filled list.
			SignType signTypes = mSignTypes.get(position);
			if (convertView == null) {
				holder = new TypeViewHolder();
				holder.llSignTypeSelection = (LinearLayout) mInflater.inflate(R.layout.sign_type_selection_list_item, null);
				holder.txtSignTypeName = (TextView) holder.llSignTypeSelection.findViewById(R.id.txt_sign_type_name);
				holder.llSignTypeSelection.setOnClickListener(OnSignTypeClickListener);
				convertView = holder.llSignTypeSelection;
				convertView.setTag(holder);
			} else {
				holder = (TypeViewHolder) convertView.getTag();
			}
			// Refreshed on every bind so that a recycled row's click resolves to the type it now
			// shows.
			holder.llSignTypeSelection.setTag(R.id.list_item_position, position);

			// Stripes follow the position, so a row keeps its color when rebound or scrolled back.
			isLineHighlight = (position % 2 == 0);
			if (isLineHighlight) {
				holder.llSignTypeSelection.setBackgroundColor(getResources().getColor(R.color.sign_divider_bg));
			} else {
				holder.llSignTypeSelection.setBackgroundColor(getResources().getColor(R.color.white_background));
			}
			isLineHighlight = !isLineHighlight;

			holder.txtSignTypeName.setText(signTypes.getSignTypeName());
			return convertView;
		}

	}

	public View.OnClickListener OnSignTypeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Looks up the type by the position that getView stored on the tapped row, then
			// returns it and closes the screen.
			int iPosition = (Integer) view.getTag(R.id.list_item_position);
			SignType curSignType = mSignTypes.get(iPosition);
			mIntent.putExtra("signType", curSignType);
			setResult(RESULT_OK, mIntent);
			finish();
		}
	};

	class TypeViewHolder {
		public LinearLayout llSignTypeSelection;
		public TextView txtSignTypeName;
	}

}
