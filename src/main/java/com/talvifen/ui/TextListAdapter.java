/*
 * Shows a list of strings as single-text rows, reusing each row's TextView through the view tag.
 * The list passed in, or set later, is held by reference and read on every getView and getCount.
 */
package com.talvifen.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvifen.pn.R;

import java.util.ArrayList;

/**
 * 
 *         文本列表Adapter
 * 
 */
public class TextListAdapter extends BaseAdapter {
    
    /**
     * Created on the first inflation and reused afterwards.
     */
    private LayoutInflater inflater = null;

    private ArrayList<String> contentDataSource = null;
    
    private Context mContext = null;
    
    public TextListAdapter(Context context, ArrayList<String> contentList) {
        mContext = context;
        contentDataSource = contentList;
    }
    
    @Override
    public View getView(int postion, View convertView, ViewGroup parent) {
        String tmpName = contentDataSource.get(postion);
        TextView tv = null;
        // A new row is inflated and its TextView looked up; a recycled row takes the TextView from
        // the tag stored below, skipping the lookup.
        if (null == convertView) {
            if (null == inflater) {
                inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            convertView = inflater
                    .inflate(R.layout.single_text_content_list_list_item, null);
            tv = (TextView) convertView.findViewById(R.id.tv);
        } else {
            tv = (TextView) convertView.getTag();
        }
        tv.setText(tmpName);
        convertView.setTag(tv);
        return convertView;
    }
    
    @Override
    public int getCount() {
        // A null list counts as empty.
        return contentDataSource != null ? contentDataSource.size() : 0;
    }
    
    @Override
    public Object getItem(int index) {
        // Returns the position, not the string at it.
        return index;
    }
    
    @Override
    public long getItemId(int index) {
        return index;
    }
    
    /**
     * Replaces the list and tells attached views to redraw.
     */
    public void setDataSource(ArrayList<String> list) {
        contentDataSource = list;
        notifyDataSetChanged();
    }
    
}
