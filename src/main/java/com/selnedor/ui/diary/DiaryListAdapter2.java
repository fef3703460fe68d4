/*
 * Turns journal entries into rows for an Android list view. The constructor and setList each keep
 * a private copy of the given list in which entries that JournalData's equals and hashCode treat
 * as equal are collapsed to their first occurrence, and getCount, getItem and getView read only
 * that copy. getView reuses recycled rows through a ViewHolder and first makes every section
 * visible again. It then builds HTML text for the title, attendance, leave, today's figures and
 * this month's figures, choosing the figures by the entry's journal flag. The submit and trend
 * controls both report to one ItemClickListener with the row position and the clicked view, so the
 * listener tells them apart by view id.
 */
package com.selnedor.ui.diary;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class DiaryListAdapter2 extends ArrayAdapter<JournalData> {

	/**
	 * The deduplicated copy that backs every row; setList replaces it as a whole and nothing here
	 * changes it in place.
	 */
	private List<JournalData> list;
	
	private LayoutInflater inflater;
	/**
	 * Receives clicks from the submit and trend controls; it is null until setListener is called,
	 * and clicks are dropped while it is null.
	 */
	private ItemClickListener listener;

	/**
	 * Keeps its own deduplicated copy of the list, in the list's order, so a row's position
	 * indexes the caller's list too; getCount, getItem and getView read that copy, not the list
	 * handed to the superclass.
	 */
	public DiaryListAdapter2(Context context, List<JournalData> list) {
		// The superclass gets the caller's list and resource id 0, but getView is overridden and
		// inflates its own layout, so that resource is never used for rows.
		super(context, 0, list);
		
		// 去除重复的日志
		this.list=new ArrayList<JournalData>(new LinkedHashSet(list));
        inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Rebuilds the copy from the new list and drops later duplicates. Observers are not notified
	 * here, so callers follow it with notifyDataSetChanged, as the fragment does.
	 */
	public void setList(List<JournalData> list) {
		this.list=new ArrayList<JournalData>(new LinkedHashSet(list));
	}

	public void setListener(ItemClickListener l){
	    this.listener = l;
    }

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public JournalData getItem(int position) {
		// The row's item from the same copy getView shows.
		return list.get(position);
	}

	/**
	 * Fills one row for the entry at position. It inflates item_write_diary and looks up the child
	 * views only when no recycled row is given; otherwise it takes the cached ViewHolder from the
	 * row's tag.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JournalData info = list.get(position);
		ViewHolder holder;

		if (convertView == null) {
			// With a null root, root layout attributes in item_write_diary that need a parent are
			// not applied.
			convertView = inflater.inflate(R.layout.item_write_diary, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.attendance_layer = (LinearLayout) convertView.findViewById(R.id.attendance_layer);
			holder.attendance = (TextView) convertView.findViewById(R.id.data_attendance);
			holder.holiday_layer = (LinearLayout) convertView.findViewById(R.id.holiday_layer);
			holder.holiday = (TextView) convertView.findViewById(R.id.data_holiday);
			holder.today_layer = (LinearLayout) convertView.findViewById(R.id.today_layer);
			holder.today = (TextView) convertView.findViewById(R.id.data_today);
			holder.month_layer = (LinearLayout) convertView.findViewById(R.id.month_layer);
			holder.month = (TextView) convertView.findViewById(R.id.data_month);
			holder.submit = (TextView) convertView.findViewById(R.id.submit_diary);
			holder.view =  convertView.findViewById(R.id.view);
			holder.trend =  (TextView)convertView.findViewById(R.id.trend);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row may still have sections hidden for an earlier entry, so every optional
		// section is made visible before this entry decides what to hide.
		holder.attendance_layer.setVisibility(View.VISIBLE);
		holder.holiday_layer.setVisibility(View.VISIBLE);
		holder.today_layer.setVisibility(View.VISIBLE);
		holder.month_layer.setVisibility(View.VISIBLE);
		holder.view.setVisibility(View.VISIBLE);
		holder.trend.setVisibility(View.VISIBLE);
		// 标题
        String t = info.getTopTitle();
        // An empty top title leaves the title blank. Otherwise the first space-separated word gets
        // the #68B4FF font and the rest are rejoined with single spaces, so "A B C" becomes a
        // coloured "A" followed by " B C".
        String titleStr = "";
        if(!AppUtils.isEmpty(t)){
            String title[] = t.split(" ");
            titleStr = "<font color='#68B4FF'>"+title[0]+"</font>";
            for (int i = 0; i<title.length; i++){
                if (i==0){
                    continue;
                }
                titleStr = titleStr+" "+title[i];
            }
        }
        holder.title.setText(Html.fromHtml(titleStr));

        // 出勤
		String attendanceStr = info.getDCheckInDate() + " - " + info.getDCheckOutDate() + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
		// The check-in to check-out range is followed by five non-breaking spaces and then the
		// status. A status without the token 正常 is shown whole in the #FF0000 font. Otherwise it
		// is split on "/", each part other than 正常 is wrapped in that font, and a "/" is kept only
		// after the first part.
		String statuStr = info.getDCheckState();
        if(!AppUtils.isEmpty(statuStr)){
            if (statuStr.contains("正常")){
                // For "正常/迟到" the parts are ["正常", "迟到"]. Index 0 is appended plain as "正常/", and
                // index 1 is appended in the #FF0000 font with no trailing slash.
                String statu[] = statuStr.split("/");
                for (int i = 0; i<statu.length; i++){
                    if (statu[i].equals("正常")){
                        if (i==0){
                            attendanceStr = attendanceStr +statu[i]+"/";
                        }else {
                            attendanceStr = attendanceStr +statu[i];
                        }
                        continue;
                    }
                    if (i==0){
                        attendanceStr = attendanceStr +"<font color='#FF0000'>"+statu[i]+"</font>"+"/";
                    }else {
                        attendanceStr = attendanceStr +"<font color='#FF0000'>"+statu[i]+"</font>";
                    }
                }
            }else {
                attendanceStr = attendanceStr +"<font color='#FF0000'>"+statuStr+"</font>";
            }
        }

        holder.attendance.setText(Html.fromHtml(attendanceStr));

        // 休假信息
        if (AppUtils.isEmpty(info.getDVacationFlag()) || info.getDVacationFlag().equals("0")){
            // Leave is hidden when the vacation flag is empty or "0". Any other value shows the
            // begin and end times joined by "-".
            holder.holiday_layer.setVisibility(View.GONE);
        }else {
            String holidayStartTime = info.getDVacationBeginTime();
            String holidayEndTime = info.getDVacationEndTime();

            String holidayStr = holidayStartTime +"-"+ holidayEndTime;
            holder.holiday.setText(Html.fromHtml(holidayStr));
        }

		// Both strings stay empty for a journal flag other than "0" to "5", which leaves both
		// figure sections visible but blank.
		String today = "";
		String month = "";

        // 客服日志
        if (info.getJournalFlag().equals("0")) {
            // Flag "0" hides attendance and leave and builds four labelled sections for today and
            // for the month, with each label in #68B4FF and the sections separated by <br/>.
            holder.attendance_layer.setVisibility(View.GONE);
            holder.holiday_layer.setVisibility(View.GONE);

            // 今日数据
            today = today + "<font color='#68B4FF'>客服：</font>";
            today = today + "总单量" + info.getDPtKFNum() + ",";
            today = today + "完成率" + info.getDPtKFCompleteRate() + ",";
            today = today + "满意率" + info.getDPtKFSatisfyRate() + ",";
            today = today + "及时率" + info.getDPtKFOntimeRate() + ",";
            today = today + "回访率" + info.getDPtKFReturnCallRate() + ".";

            today = today + "<br/>";

            today = today + "<font color='#68B4FF'>工程：</font>";
            today = today + "维修单" + info.getDPtGCTaskNum() + ",";
            today = today + "响应及时率" + info.getDPtGCReceiveOntimeRate() + ",";
            today = today + "覆盖率" + info.getDPtGCCoverRate() + ",";
            today = today + "问题发现率" + info.getDPtGCFindQuesRate() + ",";
            today = today + "人均日工时" + info.getDPtGCAvgWorkTime() + ".";

            today = today + "<br/>";

            today = today + "<font color='#68B4FF'>安防：</font>";
            today = today + "巡逻覆盖率" + info.getDPtSecurityCoverRate() + ",";
            today = today + "发现问题率" + info.getDPtSecurityFindQuesRate() + ".";
            today = today + "<br/>";

            today = today + "<font color='#68B4FF'>品质：</font>";
            today = today + "发现问题率" + info.getDPtQualityFindQuesRate() + ",";
            today = today + "任务完成率" + info.getDPtQualityCompleteRate();

            // 本月数据
            month = month + "<font color='#68B4FF'>客服：</font>";
            month = month + "总单量" + info.getMPtKFTotalTaskNum() + ",";
            month = month + "完成率" + info.getMPtKFCompleteRate() + ",";
            month = month + "满意率" + info.getMPtKFSatisfyRate() + ",";
            month = month + "及时率" + info.getMPtKFOntimeRate() + ",";
            month = month + "回访率" + info.getMPtKFReturnCallRate() + ".";

            month = month + "<br/>";

            month = month + "<font color='#68B4FF'>工程：</font>";
            month = month + "维修单" + info.getMPtGCWXNum() + ",";
            month = month + "响应及时率" + info.getMPtGCReceiveOntimeRate() + ",";
            month = month + "覆盖率" + info.getMPtGCCoverRate() + ",";
            month = month + "问题发现率" + info.getMPtGCFindQuesRate() + ",";
            month = month + "人均日工时" + info.getMPtGCAvgDayWorkTime() + ".";

            month = month + "<br/>";

            month = month + "<font color='#68B4FF'>安防：</font>";
            month = month + "巡逻覆盖率" + info.getMPtSecurityCoverRate() + ",";
            month = month + "发现问题率" + info.getMPtSecurityFindQuesRate() + ".";
            month = month + "</font><br/>";

            month = month + "<font color='#68B4FF'>品质：</font>";
            month = month + "发现问题率" + info.getMPtQualityFindQuesRate() + ",";
            month = month + "任务完成率" + info.getMPtQualityTaskCompleteRate() + ".";
        } else

        // 业主
		if (info.getJournalFlag().equals("1")) {
			// 今日数据
			today = today + "<font color='#68B4FF'>已完成：</font>";
            // Flag "1": today lists completed counts and then pending counts, with the pending
            // numbers in #FF0000. The month gives totals and rates for three kinds of order, and
            // every value of the last kind is in #FF0000.
            today = today + "报修" + info.getDBXCompleteNum() + "单,";
			today = today + "报事" + info.getDBSCompleteNum() + "单,";
			today = today + "投诉" + info.getDTSCompleteNum() + "单.";

			today = today + "<br/>";

			today = today + "<font color='#68B4FF'>待完成：</font>";
			today = today + "报修<font color='#FF0000'>"+ info.getDBXNCompleteNum() +"</font>单,";
			today = today + "报事<font color='#FF0000'>"+ info.getDBSNCompleteNum() +"</font>单,";
			today = today + "投诉<font color='#FF0000'>"+ info.getDTSNCompleteNum() +"</font>单.";

			// 本月数据
			month = month + "<font color='#68B4FF'>报修：</font>";
			month = month + "总单量" + info.getMBXNum() + ",";
			month = month + "完成率" + info.getMBXCompleteRate() + ",";
			month = month + "响应及时率" + info.getMBXReceiveOntimeRate() + ",";
			month = month + "业主满意率" + info.getMBXSatisfyRate() + ".";

			month = month + "<br/>";

			month = month + "<font color='#68B4FF'>报事：</font>";
			month = month + "总单量" + info.getMBSNum() + ",";
			month = month + "完成率" + info.getMBSCompleteRate() + ",";
			month = month + "24小时关单率" + info.getMBS24hCompleteRate() + ",";
			month = month + "业主满意率" + info.getMBSSatisfyRate() + ".";

			month = month + "<br/>";

			month = month + "<font color='#68B4FF'>投诉：</font>";
			month = month + "总单量<font color='#FF0000'>"+ info.getMTSNum() +"</font>,";
			month = month + "完成率<font color='#FF0000'>"+ info.getMTSCompleteRate() +"</font>,";
			month = month + "24小时关单率<font color='#FF0000'>"+ info.getMTS24hCompleteRate() +"</font>,";
			month = month + "业主满意率<font color='#FF0000'>"+ info.getMTSSatisfyRate() +"</font>.";

		// 维修
		}else if (info.getJournalFlag().equals("2")){
			// 今日数据
			today = today + "<font color='#68B4FF'>已完成：</font>";
			// Flag "2": today adds completed, pending, overdue and working-time lines, and the
			// month adds totals, rates and a total working time.
			today = today + "维修" + info.getDWXCompleteNum() + "单,";
			today = today + "巡检" + info.getDWJCompleteNum() + "单,";
			today = today + "维保" + info.getDWBCompleteNum() + "单.";

			today = today + "<br/>";

			today = today + "<font color='#68B4FF'>待完成：</font>";
			today = today + "维修<font color='#FF0000'>"+ info.getDWXNCompleteNum() +"</font>单,";
			today = today + "巡检<font color='#FF0000'>"+ info.getDWJNCompleteNum() +"</font>单,";
			today = today + "维保<font color='#FF0000'>"+ info.getDWBNCompleteNum() +"</font>单.";

            today = today + "<br/>";

            today = today + "<font color='#68B4FF'>已过期：</font>";
            today = today + "巡检<font color='#FF0000'>"+ info.getDXJOverdueNum() +"</font>单,";
            today = today + "维保<font color='#FF0000'>"+ info.getDWBOverdueNum() +"</font>单.";

            today = today + "<br/>";

            today = today + "<font color='#68B4FF'>今日工时：</font>";
            today = today + "维修" + info.getDWXWorkTime() + ",";
            today = today + "巡检" + info.getDXJWorkTime() + ",";
            today = today + "维保" + info.getDWBWorkTime() + ".";

            // 本月数据
			month = month + "<font color='#68B4FF'>维修：</font>";
			month = month + "总单量" + info.getMWXNum() + ",";
			month = month + "完成率" + info.getMWXCompleteRate() + ",";
			month = month + "及时响应率" + info.getMWXReceiveOntimeRate() + ".";

			month = month + "<br/>";

			month = month + "<font color='#68B4FF'>巡检：</font>";
			month = month + "任务数" + info.getMXJTaskNum() + ",";
			month = month + "覆盖率" + info.getMXJCoverRate() + ",";
			month = month + "发现问题率" + info.getMXJFindQuesRate() + ".";

			month = month + "<br/>";

			month = month + "<font color='#68B4FF'>维保：</font>";
			month = month + "总单量" + info.getMWBTaskNum() + ",";
			month = month + "完成率" + info.getMWBCompleteRate() + ".";

			month = month + "<br/>";

			month = month + "<font color='#68B4FF'>总工时：</font>";
			month = month + "总工时" + info.getMTotalWorkTime();
		}else if (info.getJournalFlag().equals("3")){
			// 今日数据
			today = today + "发现问题" + info.getDQualityFindquesNum() + ",";
			// Flag "3" shows only the quality problem count and completion rate, for today and for
			// the month, without section labels.
			today = today + "任务完成率" + info.getDQualityCompleteRate()+ ".";
			// 本月数据
			month = month + "发现问题" + info.getMQualityFindquesNum() + ",";
			month = month + "任务完成率" + info.getMQualityCompleteRate()+ ".";

		}else if (info.getJournalFlag().equals("5")){
            // Flag "5" shows the same quality figures as flag "3", but only when the project id is
            // non-empty; with an empty id both figure sections are hidden instead.
            if (!info.getProjectId().equals("")){
                // 今日数据
                today = today + "发现问题" + info.getDQualityFindquesNum() + ",";
                today = today + "任务完成率" + info.getDQualityCompleteRate()+ ".";
                // 本月数据
                month = month + "发现问题" + info.getMQualityFindquesNum() + ",";
                month = month + "任务完成率" + info.getMQualityCompleteRate()+ ".";
            }else {
                holder.today_layer.setVisibility(View.GONE);
                holder.month_layer.setVisibility(View.GONE);
            }
		}else if (info.getJournalFlag().equals("4")){
			// 今日数据
			today = today + "巡逻覆盖率" + info.getDSecurityCoverRate() + ",";
			// Flag "4" repeats the raw check-in time, check-out time and check state inside
			// today's text. Unlike the attendance line, the state is not coloured here.
			today = today + "发现问题率" + info.getDSecurityFindquesRate()+ ".";

			today = today + "<br/>";

			today = today + "<font color='#68B4FF'>签到时间：</font>";
			today = today + info.getDCheckInDate() + "<br/>";

			today = today + "<font color='#68B4FF'>签退时间：</font>";
			today = today + info.getDCheckOutDate() + "<br/>";

			today = today + "<font color='#68B4FF'>签到状态：</font>";
			today = today + info.getDCheckState();

			// 本月数据
			month = month + "巡逻覆盖率" + info.getMSecurityCoverRate() + ",";
			month = month + "发现问题率" + info.getMSecurityFindquesRate()+ ".";
		}

        // Html.fromHtml turns the assembled markup into styled text; the getters' values are
        // placed into the markup as they are.
        holder.today.setText(Html.fromHtml(today));
        holder.month.setText(Html.fromHtml(month));
        // An empty project id hides the separator and the weekly trend control whatever the flag
        // is.
        if (AppUtils.isEmpty(info.getProjectId())){
            holder.view.setVisibility(View.GONE);
            holder.trend.setVisibility(View.GONE);
        }

        // Listeners are set on every bind, not only on inflation, so a recycled row reports the
        // position it shows now rather than the one it was created for.
        holder.submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onItemClick(position, v);
                }
            }
        });

        // The trend click goes to the same callback, and the receiver tells it from submit by the
        // view's id.
        holder.trend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onItemClick(position, v);
                }
            }
        });

		return convertView;
	}

	/**
	 * Holds the child views of one row; it is stored as the row's tag so that rebinding skips
	 * findViewById.
	 */
	private class ViewHolder {
		TextView title;
		LinearLayout attendance_layer;
		TextView attendance; //出勤
		LinearLayout holiday_layer;
		TextView holiday;//休假
		LinearLayout today_layer;
		TextView today; //今日数据
		LinearLayout month_layer;
		TextView month;//本月数据

		TextView submit;//提交日志
		View view;//分隔线
		TextView trend;//一周趋势
	}
}
