/*
 * Feeds a list widget with document rows. getView inflates item_doc_list once per recycled row and
 * caches its views in a ViewHolder stored as the row's tag. It then fills the title, creator,
 * formatted creation time and a format icon from the InfoBean at that position. The list is the
 * presenter's own infoBeans instance, so the presenter changes it and calls notifyDataSetChanged;
 * the adapter only reads it.
 */
package com.talvifen.document.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talvifen.document.model.DocListResponse;
import com.talvifen.pn.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocAdapter extends BaseAdapter {

    /**
     * The initial empty list is replaced by the constructor argument.
     */
    private List<DocListResponse.InfoBean> infoBeans = new ArrayList<>();

    private Context mContext;

    public DocAdapter(Context mContext, List<DocListResponse.InfoBean> infoBeans) {

        this.mContext = mContext;

        this.infoBeans = infoBeans;

    }

    @Override
    public int getCount() {
        return infoBeans.size();
    }

    @Override
    public Object getItem(int i) {
        return infoBeans.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so an item's id changes whenever the list before it changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to reuse: a new row is inflated and its holder
        // attached with setTag. Otherwise the holder saved on the recycled row is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_doc_list, null);

            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DocListResponse.InfoBean bean = infoBeans.get(i);

        viewHolder.tvDocTitle.setText(bean.getTitle());

        viewHolder.tvDocCreator.setText(bean.getCreator());

        viewHolder.tvDocCreateTime.setText(formatDate(bean.getCreateDate()));
        // Matching is exact and case-sensitive: only "mp4" and "MP4" pick the video icon, so "Mp4"
        // falls to the default. Every branch sets an image, so a recycled row never keeps its
        // previous icon.
        switch (bean.getFormat()) {
            case "txt":
                viewHolder.ivDocHeader.setImageResource(R.drawable.img_txt);
                break;
            case "docx":
                viewHolder.ivDocHeader.setImageResource(R.drawable.img_doc);
                break;
            case "xlsx":
                viewHolder.ivDocHeader.setImageResource(R.drawable.img_excel);
                break;
            case "pptx":
                viewHolder.ivDocHeader.setImageResource(R.drawable.img_ppt);
                break;
            case "pdf":
                viewHolder.ivDocHeader.setImageResource(R.drawable.img_pdf);
                break;
            case "mp4":
                viewHolder.ivDocHeader.setImageResource(R.drawable.img_video);
                break;
            case "MP4":
                viewHolder.ivDocHeader.setImageResource(R.drawable.img_video);
                break;
            default:
                viewHolder.ivDocHeader.setImageResource(R.drawable.img_default);
        }

        return convertView;
    }

    /**
     * Takes milliseconds since the epoch and formats them in the device's default time zone; for
     * example, 0 gives 1970-01-01 00:00:00 when that zone is UTC. A new formatter is created on
     * each call.
     */
    public String formatDate(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(time));
    }

    /**
     * Holds one row's views; the ButterKnife binding class fills the fields when the holder is
     * constructed.
     */
    static class ViewHolder {
        @BindView(R.id.iv_doc_header)
        ImageView ivDocHeader;
        @BindView(R.id.tv_doc_title)
        TextView tvDocTitle;
        @BindView(R.id.tv_doc_creator)
        TextView tvDocCreator;
        @BindView(R.id.tv_doc_create_time)
        TextView tvDocCreateTime;
        @BindView(R.id.tv_doc_size)
        TextView tvDocSize;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }
}
