package com.talvifen.document.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvifen.document.model.CategoryResponse;
import com.talvifen.pn.R;

import java.util.List;

/**
 * Category list adapter. It holds the presenter's own list, so the presenter's changes appear
 * after notifyDataSetChanged.
 */
public class DocCategoryAdapter extends BaseAdapter {
    private Context mContext;
    private List<CategoryResponse.CategoryInfo> infoBeans;

    public DocCategoryAdapter(Context mContext, List<CategoryResponse.CategoryInfo> infoBeans) {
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
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_doc_category, viewGroup, false);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_category_name);
        tvName.setText(infoBeans.get(i).getName());
        return convertView;
    }
}
