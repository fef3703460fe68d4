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
import java.util.HashSet;
import java.util.List;

public class DiaryListAdapter2 extends ArrayAdapter<JournalData> {

	private List<JournalData> list;
	
	private LayoutInflater inflater;
	private ItemClickListener listener;

	/**
	 * Keeps its own deduplicated copy of the list; getCount and getView read that copy, not the
	 * list handed to the superclass.
	 */
	public DiaryListAdapter2(Context context, List<JournalData> list) {
		super(context, 0, list);
		
		// 去除重复的日志
		this.list=new ArrayList<JournalData>(new HashSet(list));
        inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Replaces the rows with a deduplicated copy but does not notify; the caller must call
	 * notifyDataSetChanged afterwards.
	 */
	public void setList(List<JournalData> list) {
		this.list=new ArrayList<JournalData>(new HashSet(list));
	}

	public void setListener(ItemClickListener l){
	    this.listener = l;
    }

	@Override
	public int getCount() {
		// A null list shows as zero rows rather than failing.
		return list != null ? list.size() : 0;
	}

	/**
	 * Fills one row. Recycled rows get every section reset to visible and their click listeners
	 * replaced, so nothing from the previous position carries over.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final JournalData info = list.get(position);
		ViewHolder holder;

		if (convertView == null) {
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
		// Reset first: a recycled row may have had any of these sections hidden for an earlier
		// item, and they would stay hidden otherwise.
		holder.attendance_layer.setVisibility(View.VISIBLE);
		holder.holiday_layer.setVisibility(View.VISIBLE);
		holder.today_layer.setVisibility(View.VISIBLE);
		holder.month_layer.setVisibility(View.VISIBLE);
		holder.view.setVisibility(View.VISIBLE);
		holder.trend.setVisibility(View.VISIBLE);
		// 标题
        String t = info.getTitle();
        String titleStr = "";
        if(!AppUtils.isEmpty(t)){
            // The first space-separated word is shown in blue and the rest are rejoined with
            // single spaces. For example, "A B C" becomes "<font color='#68B4FF'>A</font> B C". An
            // empty or missing title leaves the text blank.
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
		String attendanceStr = info.getSignInTime() + " - " + info.getSignOutTime() + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
		String statuStr = info.getSignStatus();
        // The status is split on "/" and each part is shown plain if it equals 正常, red otherwise.
        // Only the first part gets a trailing slash, so "正常/迟到" renders as "正常/" followed by a red
        // "迟到". A status without 正常 anywhere is shown entirely in red.
        if(!AppUtils.isEmpty(statuStr)){
            if (statuStr.contains("正常")){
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
        if (AppUtils.isEmpty(info.getHolidayFlag()) || info.getHolidayFlag().equals("0")){
            holder.holiday_layer.setVisibility(View.GONE);
        }else {
            String holidayStartTime = info.getHolidayStartTime();
            String holidayEndTime = info.getHolidayEndTime();

            String holidayStr = holidayStartTime +"-"+ holidayEndTime;
            holder.holiday.setText(Html.fromHtml(holidayStr));
        }

		// Both stay empty for a journal flag not matched below. Their rows then stay visible with
		// no text.
		String today = "";
		String month = "";

        // 客服日志
        if (info.getJournalFlag().equals("0")) {
            holder.attendance_layer.setVisibility(View.GONE);
            holder.holiday_layer.setVisibility(View.GONE);

            // 今日数据
            today = today + "<font color='#68B4FF'>客服：</font>";
            today = today + "总单量" + info.getTodayServiceTotal() + ",";
            today = today + "完成率" + info.getTodayServiceCompletionRate() + ",";
            today = today + "满意率" + info.getTodayServiceSatisfactionRate() + ",";
            today = today + "及时率" + info.getTodayServiceTimelyRate() + ",";
            today = today + "回访率" + info.getTodayServiceReturnVisitRate() + ".";

            today = today + "<br/>";

            today = today + "<font color='#68B4FF'>工程：</font>";
            today = today + "维修单" + info.getTodayEngineeringOrderCount() + ",";
            today = today + "响应及时率" + info.getTodayEngineeringResponseRate() + ",";
            today = today + "覆盖率" + info.getTodayEngineeringCoverageRate() + ",";
            today = today + "问题发现率" + info.getTodayEngineeringProblemRate() + ",";
            today = today + "人均日工时" + info.getTodayEngineeringAvgHours() + ".";

            today = today + "<br/>";

            today = today + "<font color='#68B4FF'>安防：</font>";
            today = today + "巡逻覆盖率" + info.getTodaySecurityPatrolCoverage() + ",";
            today = today + "发现问题率" + info.getTodaySecurityProblemRate() + ".";
            today = today + "<br/>";

            today = today + "<font color='#68B4FF'>品质：</font>";
            today = today + "发现问题率" + info.getTodayQualityProblemRate() + ",";
            today = today + "任务完成率" + info.getTodayQualityTaskRate();

            // 本月数据
            month = month + "<font color='#68B4FF'>客服：</font>";
            month = month + "总单量" + info.getMonthServiceTotal() + ",";
            month = month + "完成率" + info.getMonthServiceCompletionRate() + ",";
            month = month + "满意率" + info.getMonthServiceSatisfactionRate() + ",";
            month = month + "及时率" + info.getMonthServiceTimelyRate() + ",";
            month = month + "回访率" + info.getMonthServiceReturnVisitRate() + ".";

            month = month + "<br/>";

            month = month + "<font color='#68B4FF'>工程：</font>";
            month = month + "维修单" + info.getMonthEngineeringOrderCount() + ",";
            month = month + "响应及时率" + info.getMonthEngineeringResponseRate() + ",";
            month = month + "覆盖率" + info.getMonthEngineeringCoverageRate() + ",";
            month = month + "问题发现率" + info.getMonthEngineeringProblemRate() + ",";
            month = month + "人均日工时" + info.getMonthEngineeringAvgHours() + ".";

            month = month + "<br/>";

            month = month + "<font color='#68B4FF'>安防：</font>";
            month = month + "巡逻覆盖率" + info.getMonthSecurityPatrolCoverage() + ",";
            month = month + "发现问题率" + info.getMonthSecurityProblemRate() + ".";
            month = month + "</font><br/>";

            month = month + "<font color='#68B4FF'>品质：</font>";
            month = month + "发现问题率" + info.getMonthQualityProblemRate() + ",";
            month = month + "任务完成率" + info.getMonthQualityTaskRate() + ".";
        } else

        // 业主
		if (info.getJournalFlag().equals("1")) {
			// 今日数据
			today = today + "<font color='#68B4FF'>已完成：</font>";
            today = today + "报修" + info.getRepairedCount() + "单,";
			today = today + "报事" + info.getReportedCount() + "单,";
			today = today + "投诉" + info.getComplaintCount() + "单.";

			today = today + "<br/>";

			today = today + "<font color='#68B4FF'>待完成：</font>";
			today = today + "报修<font color='#FF0000'>"+ info.getPendingRepairCount() +"</font>单,";
			today = today + "报事<font color='#FF0000'>"+ info.getPendingReportCount() +"</font>单,";
			today = today + "投诉<font color='#FF0000'>"+ info.getPendingComplaintCount() +"</font>单.";

			// 本月数据
			month = month + "<font color='#68B4FF'>报修：</font>";
			month = month + "总单量" + info.getMonthRepairTotal() + ",";
			month = month + "完成率" + info.getMonthRepairCompletionRate() + ",";
			month = month + "响应及时率" + info.getMonthRepairResponseRate() + ",";
			month = month + "业主满意率" + info.getMonthRepairSatisfactionRate() + ".";

			month = month + "<br/>";

			month = month + "<font color='#68B4FF'>报事：</font>";
			month = month + "总单量" + info.getMonthReportTotal() + ",";
			month = month + "完成率" + info.getMonthReportCompletionRate() + ",";
			month = month + "24小时关单率" + info.getMonthReportCloseRate() + ",";
			month = month + "业主满意率" + info.getMonthReportSatisfactionRate() + ".";

			month = month + "<br/>";

			month = month + "<font color='#68B4FF'>投诉：</font>";
			month = month + "总单量<font color='#FF0000'>"+ info.getMonthComplaintTotal() +"</font>,";
			month = month + "完成率<font color='#FF0000'>"+ info.getMonthComplaintCompletionRate() +"</font>,";
			month = month + "24小时关单率<font color='#FF0000'>"+ info.getMonthComplaintCloseRate() +"</font>,";
			month = month + "业主满意率<font color='#FF0000'>"+ info.getMonthComplaintSatisfactionRate() +"</font>.";

		// 维修
		}else if (info.getJournalFlag().equals("2")){
			// 今日数据
			today = today + "<font color='#68B4FF'>已完成：</font>";
			today = today + "维修" + info.getRepairUserRepairNumber() + "单,";
			today = today + "巡检" + info.getRepairUserPatrolNumber() + "单,";
			today = today + "维保" + info.getRepairUserMaintainNumber() + "单.";

			today = today + "<br/>";

			today = today + "<font color='#68B4FF'>待完成：</font>";
			today = today + "维修<font color='#FF0000'>"+ info.getRepairUserPendingRepairNumber() +"</font>单,";
			today = today + "巡检<font color='#FF0000'>"+ info.getRepairUserPendingPatrolNumber() +"</font>单,";
			today = today + "维保<font color='#FF0000'>"+ info.getRepairUserPendingMaintainNumber() +"</font>单.";

            today = today + "<br/>";

            today = today + "<font color='#68B4FF'>已过期：</font>";
            today = today + "巡检<font color='#FF0000'>"+ info.getRepairUserExpiredPatrolNumber() +"</font>单,";
            today = today + "维保<font color='#FF0000'>"+ info.getRepairUserExpiredMaintainNumber() +"</font>单.";

            today = today + "<br/>";

            today = today + "<font color='#68B4FF'>今日工时：</font>";
            today = today + "维修" + info.getRepairUserRepairHours() + ",";
            today = today + "巡检" + info.getRepairUserPatrolHours() + ",";
            today = today + "维保" + info.getRepairUserMaintainHours() + ".";

            // 本月数据
			month = month + "<font color='#68B4FF'>维修：</font>";
			month = month + "总单量" + info.getMonthRepairUserRepairTotal() + ",";
			month = month + "完成率" + info.getMonthRepairUserRepairCompletionRate() + ",";
			month = month + "及时响应率" + info.getMonthRepairUserResponseRate() + ".";

			month = month + "<br/>";

			month = month + "<font color='#68B4FF'>巡检：</font>";
			month = month + "任务数" + info.getMonthRepairUserPatrolTaskCount() + ",";
			month = month + "覆盖率" + info.getMonthRepairUserPatrolCoverage() + ",";
			month = month + "发现问题率" + info.getMonthRepairUserPatrolProblemRate() + ".";

			month = month + "<br/>";

			month = month + "<font color='#68B4FF'>维保：</font>";
			month = month + "总单量" + info.getMonthRepairUserMaintainTotal() + ",";
			month = month + "完成率" + info.getMonthRepairUserMaintainCompletionRate() + ".";

			month = month + "<br/>";

			month = month + "<font color='#68B4FF'>总工时：</font>";
			month = month + "总工时" + info.getMonthRepairUserTotalHours();
		}else if (info.getJournalFlag().equals("3")){
			// 今日数据
			today = today + "发现问题" + info.getTodayProblemCount() + ",";
			today = today + "任务完成率" + info.getTodayTaskCompletionRate()+ ".";
			// 本月数据
			month = month + "发现问题" + info.getMonthProblemCount() + ",";
			month = month + "任务完成率" + info.getMonthTaskCompletionRate()+ ".";

		}else if (info.getJournalFlag().equals("5")){
            // Project id must be non-null here. An empty id hides both data sections instead of
            // filling them.
            if (!info.getProjectId().equals("")){
                // 今日数据
                today = today + "发现问题" + info.getTodayProblemCount() + ",";
                today = today + "任务完成率" + info.getTodayTaskCompletionRate()+ ".";
                // 本月数据
                month = month + "发现问题" + info.getMonthProblemCount() + ",";
                month = month + "任务完成率" + info.getMonthTaskCompletionRate()+ ".";
            }else {
                holder.today_layer.setVisibility(View.GONE);
                holder.month_layer.setVisibility(View.GONE);
            }
		}else if (info.getJournalFlag().equals("4")){
			// 今日数据
			today = today + "巡逻覆盖率" + info.getTodayPatrolCoverage() + ",";
			today = today + "发现问题率" + info.getTodayPatrolProblemRate()+ ".";

			today = today + "<br/>";

			today = today + "<font color='#68B4FF'>签到时间：</font>";
			today = today + info.getSignInTime() + "<br/>";

			today = today + "<font color='#68B4FF'>签退时间：</font>";
			today = today + info.getSignOutTime() + "<br/>";

			today = today + "<font color='#68B4FF'>签到状态：</font>";
			today = today + info.getSignStatus();

			// 本月数据
			month = month + "巡逻覆盖率" + info.getMonthPatrolCoverage() + ",";
			month = month + "发现问题率" + info.getMonthPatrolProblemRate()+ ".";
		}

        // Rendered as HTML so the blue and red font tags and the br line breaks take effect.
        holder.today.setText(Html.fromHtml(today));
        holder.month.setText(Html.fromHtml(month));
        // With no project id there is no separator and no trend button. A non-empty id keeps them
        // visible from the reset above.
        if (AppUtils.isEmpty(info.getProjectId())){
            holder.view.setVisibility(View.GONE);
            holder.trend.setVisibility(View.GONE);
        }

        // A new listener is set on each bind so the captured position matches the row currently
        // shown. Both buttons report through the same callback, and the receiver tells them apart
        // by view id.
        holder.submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    listener.onItemClick(position, v);
                }
            }
        });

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
	 * Caches the row's child views in the view tag so recycled rows skip findViewById.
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
