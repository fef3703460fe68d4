package com.talvifen.verification.distribution.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.model.ChatMessage;

import java.util.ArrayList;

/**
 * Rows of distribution-task messages: the warning text, its date and an unread mark. The content
 * view carries the message's task id as its tag, which the screen reads on a click.
 */
public class PaiFaMessageAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<ChatMessage> mData;

    public PaiFaMessageAdapter(Context context, ArrayList<ChatMessage> list) {
        mContext = context;
        mData = list;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.home_page_message_list_item, parent, false);
            holder = new ViewHolder();
            holder.ivMessageTips = (ImageView) convertView.findViewById(R.id.ivMessageTips);
            holder.tvMessageContent = (TextView) convertView.findViewById(R.id.tvMessageContent);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvMessageDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ChatMessage cm = mData.get(position);
        holder.ivMessageTips.setVisibility("flag_unread".equals(cm.getFlag()) ? View.VISIBLE : View.INVISIBLE);
        holder.tvMessageContent.setText(cm.getMsg());
        holder.tvMessageContent.setTag(cm.getTaskId());
        holder.tvDate.setText(cm.getDate());
        return convertView;
    }

    public static class ViewHolder {
        public ImageView ivMessageTips;
        public TextView tvMessageContent;
        public TextView tvDate;
    }
}
