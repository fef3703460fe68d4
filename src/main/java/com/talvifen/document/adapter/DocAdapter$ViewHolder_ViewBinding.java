/*
 * Binds and releases the five view fields of DocAdapter.ViewHolder. ButterKnife.bind in the
 * holder's constructor reaches this constructor, which looks each view up in the row layout by id;
 * unbind clears the fields again.
 */
package com.talvifen.document.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvifen.pn.R;

public class DocAdapter$ViewHolder_ViewBinding implements Unbinder {
    private DocAdapter.ViewHolder target;

    public DocAdapter$ViewHolder_ViewBinding(DocAdapter.ViewHolder target, View source) {
        this.target = target;

        // Each lookup carries its field's name, so a missing or wrongly typed view is reported
        // against that field.
        target.ivDocHeader = Utils.findRequiredViewAsType(source, R.id.iv_doc_header, "field 'ivDocHeader'", ImageView.class);
        target.tvDocTitle = Utils.findRequiredViewAsType(source, R.id.tv_doc_title, "field 'tvDocTitle'", TextView.class);
        target.tvDocCreator = Utils.findRequiredViewAsType(source, R.id.tv_doc_creator, "field 'tvDocCreator'", TextView.class);
        target.tvDocCreateTime = Utils.findRequiredViewAsType(source, R.id.tv_doc_create_time, "field 'tvDocCreateTime'", TextView.class);
        target.tvDocSize = Utils.findRequiredViewAsType(source, R.id.tv_doc_size, "field 'tvDocSize'", TextView.class);
    }

    @Override
    public void unbind() {
        DocAdapter.ViewHolder target = this.target;
        // A second unbind is rejected. The target reference is cleared first so this object no
        // longer holds the holder.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivDocHeader = null;
        target.tvDocTitle = null;
        target.tvDocCreator = null;
        target.tvDocCreateTime = null;
        target.tvDocSize = null;
    }
}
