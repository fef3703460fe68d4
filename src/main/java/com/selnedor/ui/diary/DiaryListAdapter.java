/*
 * Binds each JournalData entry to a recycled diary row. The row's text is built as small HTML
 * fragments, which Html.fromHtml turns into styled text. getView reuses a ViewHolder kept in the
 * row's tag and first makes every section visible again. It then hides sections and fills in text
 * according to the journal flag, the vacation flag and the project id. The only outward call is a
 * click on the trend view, which passes the row position to the listener given through
 * setListener.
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

import com.talvifen.util.AppUtils;
import com.talvifen.pn.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Rows are read from the list field in getView, and getCount reports the size of that same field,
 * so the row count follows the list last given.
 */
public class DiaryListAdapter extends ArrayAdapter<JournalData> {

    /**
     * Read by getCount and getView and replaced by updateList; a null list makes getCount report
     * zero rows.
     */
    private List<JournalData> list;
    private LayoutInflater inflater;
    /**
     * Optional; while it is null, a trend click does nothing.
     */
    private ItemClickListener listener;

    public DiaryListAdapter(Context context, List<JournalData> list) {
        super(context, 0, list);
        // The same list the superclass holds is kept, with every entry in the order given.
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Points the rows at the new list and calls notifyDataSetChanged, so the list view asks
     * getCount and getView again and the new entries are shown.
     */
    public void updateList(List<JournalData> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Copied into a final local so the click listener built below can report this row's
        // position.
        final int pos = position;
        ViewHolder holder = null;
        final JournalData journal = list.get(position);
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are looked up once into a ViewHolder. A recycled row gets its holder back from the
        // tag and skips those lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_look_diary, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.attendance_layer = (LinearLayout) convertView
                    .findViewById(R.id.attendance_layer);
            holder.attendance = (TextView) convertView
                    .findViewById(R.id.data_attendance);
            holder.holiday_layer = (LinearLayout) convertView
                    .findViewById(R.id.holiday_layer);
            holder.holiday = (TextView) convertView
                    .findViewById(R.id.data_holiday);
            holder.today_layer = (LinearLayout) convertView
                    .findViewById(R.id.today_layer);
            holder.today = (TextView) convertView.findViewById(R.id.data_today);
            holder.month_layer = (LinearLayout) convertView
                    .findViewById(R.id.month_layer);
            holder.month = (TextView) convertView.findViewById(R.id.data_month);
            holder.person_layer = (LinearLayout) convertView
                    .findViewById(R.id.person_layer);
            holder.person = (TextView) convertView
                    .findViewById(R.id.data_person);
            holder.trend = (TextView) convertView.findViewById(R.id.trend);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		/* 初始化各项为显示 */
        holder.attendance_layer.setVisibility(View.VISIBLE);
        // Every layer must be reset because a recycled row keeps the GONE states set for its
        // previous journal; without this, a section hidden once would stay hidden on later rows.
        holder.holiday_layer.setVisibility(View.VISIBLE);
        holder.today_layer.setVisibility(View.VISIBLE);
        holder.month_layer.setVisibility(View.VISIBLE);
        holder.person_layer.setVisibility(View.VISIBLE);
        holder.trend.setVisibility(View.VISIBLE);

        String itemTitle = journal.getTopTitle();
        String htmlTitle = "";
        if (!AppUtils.isEmpty(itemTitle)) {
            // The title needs at least two space-separated tokens. The second token is shown large
            // on the first line, the first token is shown in blue below it, and any further tokens
            // are appended after a space. For example, "A B C" becomes a large "B", a line break,
            // a blue "A", then " C".
            String titles[] = itemTitle.split(" ");

            htmlTitle = "<font size='20'>" + titles[1] + "</font>" + "<br/>"
                    + "<font color='#68B4FF'>" + titles[0] + "</font>";
            for (int i = 0; i < titles.length; i++) {
                if (i == 0 || i == 1)
                    continue;
                htmlTitle += " " + titles[i];
            }
        }
        holder.title.setText(Html.fromHtml(htmlTitle));

        // The check-in and check-out times are followed by five non-breaking spaces, which
        // separate them from the state text appended below.
        String itemAttendance = journal.getDCheckInDate() + " - " + journal.getDCheckOutDate()
                + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
        String itemAttendanceState = journal.getDCheckState();
        if (!AppUtils.isEmpty(itemAttendanceState)) {
            // When the state contains the normal marker, it is split on "/". Tokens equal to the
            // marker stay plain and any other token is wrapped in red. A slash is put back only
            // after the first token, so "正常/X" renders as a plain "正常/" followed by a red "X".
            if (itemAttendanceState.contains("正常")) {
                String stateTokens[] = itemAttendanceState.split("/");
                for (int i = 0; i < stateTokens.length; i++) {
                    if (stateTokens[i].equals("正常")) {
                        if (i == 0) {
                            itemAttendance += stateTokens[i] + "/";
                        } else {
                            itemAttendance += stateTokens[i];
                        }
                    } else {
                        if (i == 0) {
                            itemAttendance += "<font color='#FF0000'>"
                                    + stateTokens[i] + "</font>" + "/";
                        } else {
                            itemAttendance += "<font color='#FF0000'>"
                                    + stateTokens[i] + "</font>";
                        }
                    }
                }
            } else {
                // A state without the normal marker is shown whole in red.
                itemAttendance += "<font color='#FF0000'>"
                        + itemAttendanceState + "</font>";
            }
        }
        holder.attendance.setText(Html.fromHtml(itemAttendance));


        String itemHoliday = "";
        // An empty vacation flag or "0" hides the holiday section. Otherwise the section shows the
        // begin and end times joined by "-".
        if (AppUtils.isEmpty(journal.getDVacationFlag()) || journal.getDVacationFlag().equals("0")) {
            holder.holiday_layer.setVisibility(View.GONE);
        } else {
            String itemHolidayCheckedState = journal.getDVacationBeginTime();
            String itemHolidayLeaveState = journal.getDVacationEndTime();
            itemHoliday = itemHolidayCheckedState + "-" + itemHolidayLeaveState;
            holder.holiday.setText(Html.fromHtml(itemHoliday));
        }

        String itemToday = "";
        String itemMonth = "";
        // The journal flag must be non-null, since equals is called on it directly. Flag "0" hides
        // attendance and holiday and shows the daily and monthly figures in four blue-labelled
        // groups, one per line. A flag that matches no branch leaves both texts empty.
        if (journal.getJournalFlag().equals("0")) {
            holder.attendance_layer.setVisibility(View.GONE);
            holder.holiday_layer.setVisibility(View.GONE);

            itemToday = "<font color='#68B4FF'>客服：</font>";
            itemToday += "总单量" + journal.getDPtKFNum() + ",";
            itemToday += "完成率" + journal.getDPtKFCompleteRate() + ",";
            itemToday += "满意率" + journal.getDPtKFSatisfyRate() + ",";
            itemToday += "及时率" + journal.getDPtKFOntimeRate() + ",";
            itemToday += "回访率" + journal.getDPtKFReturnCallRate() + ".";
            itemToday += "<br/>";
            itemToday += "<font color='#68B4FF'>工程：</font>";
            itemToday += "维修单" + journal.getDPtGCTaskNum() + ",";
            itemToday += "响应及时率" + journal.getDPtGCReceiveOntimeRate() + ",";
            itemToday += "覆盖率" + journal.getDPtGCCoverRate() + ",";
            itemToday += "问题发现率" + journal.getDPtGCFindQuesRate() + ",";
            itemToday += "人均日工时" + journal.getDPtGCAvgWorkTime() + ".";
            itemToday += "<br/>";
            itemToday += "<font color='#68B4FF'>安防：</font>";
            itemToday += "巡逻覆盖率" + journal.getDPtSecurityCoverRate() + ",";
            itemToday += "发现问题率" + journal.getDPtSecurityFindQuesRate() + ".";
            itemToday += "<br/>";
            itemToday += "<font color='#68B4FF'>品质：</font>";
            itemToday += "发现问题率" + journal.getDPtQualityFindQuesRate() + ",";
            itemToday += "任务完成率" + journal.getDPtQualityCompleteRate();

            itemMonth = "<font color='#68B4FF'>客服：</font>";
            itemMonth += "总单量" + journal.getMPtKFTotalTaskNum() + ",";
            itemMonth += "完成率" + journal.getMPtKFCompleteRate() + ",";
            itemMonth += "满意率" + journal.getMPtKFSatisfyRate() + ",";
            itemMonth += "及时率" + journal.getMPtKFOntimeRate() + ",";
            itemMonth += "回访率" + journal.getMPtKFReturnCallRate() + ".";
            itemMonth += "<br/>";
            itemMonth += "<font color='#68B4FF'>工程：</font>";
            itemMonth += "维修单" + journal.getMPtGCWXNum() + ",";
            itemMonth += "响应及时率" + journal.getMPtGCReceiveOntimeRate() + ",";
            itemMonth += "覆盖率" + journal.getMPtGCCoverRate() + ",";
            itemMonth += "问题发现率" + journal.getMPtGCFindQuesRate() + ",";
            itemMonth += "人均日工时" + journal.getMPtGCAvgDayWorkTime() + ".";
            itemMonth += "<br/>";
            itemMonth += "<font color='#68B4FF'>安防：</font>";
            itemMonth += "巡逻覆盖率" + journal.getMPtSecurityCoverRate() + ",";
            itemMonth += "发现问题率" + journal.getMPtSecurityFindQuesRate() + ".";
            itemMonth += "</font><br/>";
            itemMonth += "<font color='#68B4FF'>品质：</font>";
            itemMonth += "发现问题率" + journal.getMPtQualityFindQuesRate() + ",";
            itemMonth += "任务完成率" + journal.getMPtQualityTaskCompleteRate() + ".";

        } else if (journal.getJournalFlag().equals("1")) {
            // Flag "1" shows the day's completed counts on one line and the pending counts, in
            // red, on the next; the month shows three groups of totals and rates, with every
            // complaint figure in red.
            itemToday = "<font color='#68B4FF'>已完成：</font>";
            itemToday += "报修" + journal.getDBXCompleteNum() + "单,";
            itemToday += "报事" + journal.getDBSCompleteNum() + "单,";
            itemToday += "投诉" + journal.getDTSCompleteNum() + "单.";
            itemToday += "<br/>";
            itemToday += "<font color='#68B4FF'>待完成：</font>";
            itemToday += "报修<font color='#FF0000'>" + journal.getDBXNCompleteNum()
                    + "</font>单,";
            itemToday += "报事<font color='#FF0000'>" + journal.getDBSNCompleteNum()
                    + "</font>单,";
            itemToday += "投诉<font color='#FF0000'>" + journal.getDTSNCompleteNum()
                    + "</font>单.";

            itemMonth = "<font color='#68B4FF'>报修：</font>";
            itemMonth += "总单量" + journal.getMBXNum() + ",";
            itemMonth += "完成率" + journal.getMBXCompleteRate() + ",";
            itemMonth += "响应及时率" + journal.getMBXReceiveOntimeRate() + ",";
            itemMonth += "业主满意率" + journal.getMBXSatisfyRate() + ".";
            itemMonth += "<br/>";
            itemMonth += "<font color='#68B4FF'>报事：</font>";
            itemMonth += "总单量" + journal.getMBSNum() + ",";
            itemMonth += "完成率" + journal.getMBSCompleteRate() + ",";
            itemMonth += "24小时关单率" + journal.getMBS24hCompleteRate() + ",";
            itemMonth += "业主满意率" + journal.getMBSSatisfyRate() + ".";
            itemMonth += "<br/>";
            itemMonth += "<font color='#68B4FF'>投诉：</font>";
            itemMonth += "总单量<font color='#FF0000'>" + journal.getMTSNum()
                    + "</font>,";
            itemMonth += "完成率<font color='#FF0000'>" + journal.getMTSCompleteRate()
                    + "</font>,";
            itemMonth += "24小时关单率<font color='#FF0000'>" + journal.getMTS24hCompleteRate()
                    + "</font>,";
            itemMonth += "业主满意率<font color='#FF0000'>" + journal.getMTSSatisfyRate()
                    + "</font>.";
        } else if (journal.getJournalFlag().equals("2")) {
            // Flag "2" adds an overdue line and a work-time line to the completed and pending
            // counts; the month shows four groups, ending with the total work time.
            itemToday = "<font color='#68B4FF'>已完成：</font>";
            itemToday += "维修" + journal.getDWXCompleteNum() + "单,";
            itemToday += "巡检" + journal.getDWJCompleteNum() + "单,";
            itemToday += "维保" + journal.getDWBCompleteNum() + "单.";
            itemToday += "<br/>";
            itemToday += "<font color='#68B4FF'>待完成：</font>";
            itemToday += "维修<font color='#FF0000'>" + journal.getDWXNCompleteNum()
                    + "</font>单,";
            itemToday += "巡检<font color='#FF0000'>" + journal.getDWJNCompleteNum()
                    + "</font>单,";
            itemToday += "维保<font color='#FF0000'>" + journal.getDWBNCompleteNum()
                    + "</font>单.";
            itemToday += "<br/>";
            itemToday += "<font color='#68B4FF'>已过期：</font>";
            itemToday += "巡检<font color='#FF0000'>" + journal.getDXJOverdueNum()
                    + "</font>单,";
            itemToday += "维保<font color='#FF0000'>" + journal.getDWBOverdueNum()
                    + "</font>单.";
            itemToday += "<br/>";
            itemToday += "<font color='#68B4FF'>今日工时：</font>";
            itemToday += "维修" + journal.getDWXWorkTime() + ",";
            itemToday += "巡检" + journal.getDXJWorkTime() + ",";
            itemToday += "维保" + journal.getDWBWorkTime() + ".";

            itemMonth = "<font color='#68B4FF'>维修：</font>";
            itemMonth += "总单量" + journal.getMWXNum() + ",";
            itemMonth += "完成率" + journal.getMWXCompleteRate() + ",";
            itemMonth += "及时响应率" + journal.getMWXReceiveOntimeRate() + ".";
            itemMonth += "<br/>";
            itemMonth += "<font color='#68B4FF'>巡检：</font>";
            itemMonth += "任务数" + journal.getMXJTaskNum() + ",";
            itemMonth += "覆盖率" + journal.getMXJCoverRate() + ",";
            itemMonth += "发现问题率" + journal.getMXJFindQuesRate() + ".";
            itemMonth += "<br/>";
            itemMonth += "<font color='#68B4FF'>维保：</font>";
            itemMonth += "总单量" + journal.getMWBTaskNum() + ",";
            itemMonth += "完成率" + journal.getMWBCompleteRate() + ".";
            itemMonth += "<br/>";
            itemMonth += "<font color='#68B4FF'>总工时：</font>";
            itemMonth += "总工时" + journal.getMTotalWorkTime();
        } else if (journal.getJournalFlag().equals("3")
                || (journal.getJournalFlag().equals("5") && !journal.getProjectId().equals(""))) {
            // Flag "3", and flag "5" when the project id is non-empty, show the same two quality
            // figures for the day and for the month.
            itemToday = "发现问题" + journal.getDQualityFindquesNum() + ",";
            itemToday += "任务完成率" + journal.getDQualityCompleteRate() + ".";

            itemMonth = "发现问题" + journal.getMQualityFindquesNum() + ",";
            itemMonth += "任务完成率" + journal.getMQualityCompleteRate() + ".";
        } else if (journal.getJournalFlag().equals("4")) {
            // Flag "4" shows patrol coverage and the problem-finding rate for the day and for the
            // month.
            itemToday = "巡逻覆盖率" + journal.getDSecurityCoverRate() + ",";
            itemToday += "发现问题率" + journal.getDSecurityFindquesRate() + ".";

            itemMonth = "巡逻覆盖率" + journal.getMSecurityCoverRate() + ",";
            itemMonth += "发现问题率" + journal.getMSecurityFindquesRate() + ".";
        } else if (journal.getJournalFlag().equals("5")) {
            // This branch is reached only when the project id is empty, because flag "5" with a
            // non-empty id is taken by the quality branch above. Both figure sections are hidden,
            // and their texts stay empty.
            if (journal.getProjectId().equals("")) {
                holder.today_layer.setVisibility(View.GONE);
                holder.month_layer.setVisibility(View.GONE);
            }
        }
        // Both texts are always set, even to an empty string, so a recycled row never shows the
        // previous journal's figures.
        holder.today.setText(Html.fromHtml(itemToday));
        holder.month.setText(Html.fromHtml(itemMonth));

        String itemPerson = journal.getJournalContent();
        // The journal content is parsed as HTML, so markup inside it is rendered rather than shown
        // literally.
        holder.person.setText(Html.fromHtml(itemPerson));

        // The trend view is visible only when AppUtils.isEmpty does not report the project id as
        // empty.
        if (AppUtils.isEmpty(journal.getProjectId())) {
            holder.trend.setVisibility(View.GONE);
        }
        // A new listener is set on every bind, so a recycled trend view reports the current row's
        // position instead of the one it was first built for.
        holder.trend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(pos, v);
            }
        });

        return convertView;
    }

    /**
     * Holds the child views found once per inflated row, so binding a recycled row avoids repeated
     * findViewById calls.
     */
    private class ViewHolder {
        TextView title;
        LinearLayout attendance_layer;
        TextView attendance;
        LinearLayout holiday_layer;
        TextView holiday;
        LinearLayout today_layer;
        TextView today;
        LinearLayout month_layer;
        TextView month;
        LinearLayout person_layer;
        TextView person;
        TextView trend;
    }
}
