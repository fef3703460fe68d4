/*
 * Shows one category summary as a row: the name of the last category in its list next to an
 * editable count. Edits and long presses are passed to listeners that the owner registers.
 * setContent must run after the row's child views exist, because it looks them up by id, binds the
 * summary, fills both fields and attaches the handlers. The getters then read those bound views.
 * Both listener fields are read when the event fires, so a listener set before or after setContent
 * is used.
 */
package com.talvifen.ui.customviews;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.model.Cate;
import com.talvifen.model.CateSummary;
import com.talvifen.pn.R;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;

public class MoreCateLayout extends LinearLayout {

    private CateNumChangedListener mCateNumChangedListener;
    private DeleteMoreCateListener mMoreCateListener;
    private TextView               mTvCateName;
    private EditText               mTvCateNum;
    private LinearLayout           mLlMoreCate;
    /**
     * The summary bound by setContent, handed back unchanged in both listener callbacks so the
     * owner can tell which row fired.
     */
    private CateSummary            mMoreCate;

    public MoreCateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoreCateLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public MoreCateLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    public void setContent(final CateSummary moreCate) {
        mMoreCate = moreCate;
        mLlMoreCate = (LinearLayout) findViewById(R.id.llMoreCate);
        mLlMoreCate.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (mMoreCateListener != null) {
                    mMoreCateListener.onDeleteMoreCate(mMoreCate);
                }
                // Returning false marks the long press as not consumed.
                return false;
            }
        });
        mTvCateName = (TextView) findViewById(R.id.tvContent);
        mTvCateNum = (EditText) findViewById(R.id.etContent);
        String moreCateName = getLastCateName(moreCate);
        mTvCateName.setText(moreCateName);
        // The count is written before the watcher is attached on the next line, so filling the
        // field here does not report a change to the count listener.
        mTvCateNum.setText(mMoreCate.getCateNum());
        mTvCateNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mCateNumChangedListener != null) {
                    // Passes the raw text, which is empty after the user clears the field; any
                    // parsing is left to the listener.
                    mCateNumChangedListener.onCateNumChanged(mMoreCate, s.toString());
                }
            }
        });
    }

    public String getCateName() {
        return mTvCateName.getText().toString();
    }

    public String getCateNum() {
        return mTvCateNum.getText().toString();
    }

    public CateSummary getMoreCate() {
        return mMoreCate;
    }

    /**
     * Reads the live field, so it reflects edits made after setContent and not the count the
     * summary was bound with.
     */
    public boolean isCateNumEmpty() {
        return AppUtils.isEmpty(mTvCateNum.getText().toString());
    }

    /**
     * Returns null for a null summary. Otherwise it expects a non-empty category list and takes
     * the entry at index size - 1; for a three-item list that is index 2, the third entry.
     */
    private String getLastCateName(CateSummary moreCate) {
        // Name of the last cate in the list
        String cateName = null;
        if (moreCate != null) {
            ArrayList<Cate> mQPILastCateList = moreCate.getCateList();
            int size = mQPILastCateList.size();
            cateName = mQPILastCateList.get(size - 1).getCateName();
        }
        return cateName;
    }

    public void setDeleteMoreCateListener(DeleteMoreCateListener listener) {
        this.mMoreCateListener = listener;
    }

    public interface DeleteMoreCateListener {
        public void onDeleteMoreCate(CateSummary moreCate);
    }

    public void setCateNumChangedListener(CateNumChangedListener listener) {
        this.mCateNumChangedListener = listener;
    }

    public interface CateNumChangedListener {
        void onCateNumChanged(CateSummary moreCate, String cateNum);
    }

}
