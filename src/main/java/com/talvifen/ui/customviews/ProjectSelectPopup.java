/*
 * Shows a popup list of projects that starts on the recent-history list and can switch to the full
 * project list. The constructor builds one ProjectAdapter per list, wires the toggle row and the
 * caller's item-click listener, and reads the application's stored coordinates once into
 * curLocation. Each adapter reads curLocation to decide whether a row shows a distance. dismiss()
 * restores the host window's alpha and switches back to the history list, so the popup always
 * reopens in its first state.
 */
package com.talvifen.ui.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.talvifen.application.QPIApplication;
import com.talvifen.attendance.ui.QPIAttendanceSelectProjectActivity;
import com.talvifen.model.ProjectInfo;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ProjectSelectPopup extends PopupWindow {

	private View mMenuView;
	private LayoutInflater mInflater;
	private Context context;
	private RelativeLayout rlMoreLayout;
	private TextView tvMoreProject;
	private TextView tvCommonLable;
	private ListView listView;
	/**
	 * Stays null when the application has no stored latitude or longitude, and every row then
	 * hides its distance; it is set only once, in the constructor.
	 */
	private LatLng curLocation;
	private BaseAdapter commonAdapter;
	/**
	 * Both adapters are built up front, so the toggle only swaps which one the ListView holds and
	 * never rebuilds rows from scratch.
	 */
	private BaseAdapter allProjectAdapter;

	public ProjectSelectPopup(Context context, ArrayList<ProjectInfo> historyProjects, ArrayList<ProjectInfo> allProjects, final AdapterView.OnItemClickListener listener, int height) {
		super(context);
		curLocation = null;
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = mInflater.inflate(R.layout.spinner_popup_window_layout, null);
		listView = (ListView) mMenuView.findViewById(R.id.spinnerlistView);
		String latitude = QPIApplication.getInstance().getLatitude();
		String longitude = QPIApplication.getInstance().getLongitude();
		// Both strings must be non-empty before parsing; a non-numeric value throws
		// NumberFormatException from Float.parseFloat, and parsing to float loses some precision
		// compared with double.
		if (!AppUtils.isEmpty(latitude) && !AppUtils.isEmpty(longitude)) {
			curLocation = new LatLng(Float.parseFloat(latitude), Float.parseFloat(longitude));
		}
		commonAdapter = new ProjectAdapter(context, historyProjects);
		allProjectAdapter = new ProjectAdapter(context, allProjects);
		listView.setAdapter(commonAdapter);
		listView.setOnItemClickListener(listener);
		rlMoreLayout = (RelativeLayout) mMenuView.findViewById(R.id.rlMoreLayout);
		tvMoreProject = (TextView) mMenuView.findViewById(R.id.tvMoreProject);
		tvCommonLable = (TextView) mMenuView.findViewById(R.id.tvCommonLable);
		// The visibility of tvCommonLable serves as the toggle state: visible means the history
		// list is showing, so a click switches to all projects and relabels the row as back, and a
		// second click reverses it.
		rlMoreLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tvCommonLable.getVisibility() == View.VISIBLE) {
					tvMoreProject.setText(R.string.back);
					tvCommonLable.setVisibility(View.GONE);
					listView.setAdapter(allProjectAdapter);
				} else {
					tvMoreProject.setText(R.string.more_project);
					tvCommonLable.setVisibility(View.VISIBLE);
					listView.setAdapter(commonAdapter);
				}
			}
		});

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		// Two thirds of the height the caller passes in, using integer division, so 1920 gives
		// 1280.
		this.setHeight(height * 2 / 3);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.PopupAnimation);
		ColorDrawable dw = new ColorDrawable(AppUtils.getColorRes(context, R.color.white));
		this.setBackgroundDrawable(dw);
		// Any touch that reaches the content view's own listener closes the popup and is consumed.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// The context given to the constructor must be an Activity, or this cast throws
		// ClassCastException; alpha is set back to 1 so the host window is fully opaque again.
		WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
		lp.alpha = 1f;
		((Activity) context).getWindow().setAttributes(lp);
		// Resets the toggle to the history view so the next show starts there even if the user
		// left it on all projects.
		tvMoreProject.setText(R.string.more_project);
		tvCommonLable.setVisibility(View.VISIBLE);
		listView.setAdapter(commonAdapter);
	}

	public class ProjectViewHolder {
		public TextView tvProjectName;
		public ImageView ivDelete;
		public TextView tvDistance;
		public TextView tvTime;
	}

	public class ProjectAdapter extends BaseAdapter {

		private ArrayList<ProjectInfo> projects;
		private Context context;

		public ProjectAdapter(Context c, ArrayList<ProjectInfo> items) {
			context = c;
			projects = items;
		}

		/**
		 * A null or empty list gives a count of 0, so the ListView never calls getView and the
		 * unguarded projects.get calls there are not reached.
		 */
		public int getCount() {
			if (projects == null || projects.size() == 0) {
				return 0;
			}
			return projects.size();
		}

		public Object getItem(int position) {
			if (projects == null || projects.size() == 0) {
				return null;
			}
			return projects.get(position);
		}

		/**
		 * The row position doubles as the id, so ids are not stable across different lists.
		 */
		public long getItemId(int position) {
			if (projects == null || projects.size() == 0) {
				return 0;
			}
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(context);
			ProjectViewHolder holder = null;
			// Views are recycled: a new row is inflated with a fresh holder, and a reused row gets
			// back the holder stored in its tag by step 189.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.qpi_person_list_item2, null);
				holder = new ProjectViewHolder();
				holder.tvProjectName = (TextView) convertView.findViewById(R.id.tv);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.ivDelete = (ImageView) convertView.findViewById(R.id.iv);
				holder.tvDistance = (TextView) convertView.findViewById(R.id.tvRight);
			} else {
				holder = (ProjectViewHolder) convertView.getTag();
			}
			// Recycled rows keep earlier state, so the background, delete icon, time and distance
			// are all set again on every bind.
			convertView.setBackgroundColor(Color.TRANSPARENT);
			holder.ivDelete.setVisibility(View.GONE);
			holder.tvProjectName.setText(projects.get(position).getProjectName());
			holder.tvProjectName.setTag(projects.get(position));
			// historyTime is read as epoch milliseconds and formatted as month, day, hour and
			// minute in the China locale; a non-numeric value throws NumberFormatException.
			if (!AppUtils.isEmpty(projects.get(position).getHistoryTime())) {
				String time = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format((new Date(Long.parseLong(projects.get(position).getHistoryTime()))));
				holder.tvTime.setText(time);
				holder.tvTime.setVisibility(View.VISIBLE);
			} else {
				holder.tvTime.setVisibility(View.GONE);
			}
			// Without a current location the distance view is hidden, so the text set here is
			// never seen.
			if (curLocation == null) {
				holder.tvDistance.setText("距离未知");
				holder.tvDistance.setVisibility(View.GONE);
			} else {
				holder.tvDistance.setVisibility(View.VISIBLE);
				double distance = QPIAttendanceSelectProjectActivity.distanceTo(curLocation, projects.get(position));
				// Double.MAX_VALUE is treated as a sentinel from distanceTo and gets its own
				// message instead of a number.
				if (distance == Double.MAX_VALUE) {
					holder.tvDistance.setText("未设置中心点");
				} else if (distance >= 1000) {
					// Kilometres with one truncated decimal place
					int km = (int) distance / 1000;
					// The int cast applies before the division, so 2345.7 becomes 2345, giving km
					// 2 and m 345 / 100 = 3, which is shown as 2.3 with the kilometre unit.
					int m = ((int) distance % 1000) / 100;
					holder.tvDistance.setText(km + "." + m + "千米");
				} else {
					// Under 1000 the fraction is dropped, so 987.6 is shown as 987 with the metre
					// unit.
					holder.tvDistance.setText((int) distance + "米");
				}
			}
			// The holder is attached after binding, so a newly inflated row can be recycled on the
			// next pass.
			convertView.setTag(holder);
			return convertView;
		}
	}

}
