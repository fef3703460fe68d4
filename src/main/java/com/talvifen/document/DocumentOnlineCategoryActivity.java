package com.talvifen.document;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selnedor.ui.PNBaseActivity;
import com.talvifen.document.adapter.DocCategoryAdapter;
import com.talvifen.document.presenter.DocCategoryPresenter;
import com.talvifen.document.view.DocCategoryContract;
import com.talvifen.pn.R;

/**
 * One level of the online document categories (home grid "document online"). A click opens the
 * next level or the document list, as DocCategoryPresenter decides.
 */
public class DocumentOnlineCategoryActivity extends PNBaseActivity implements DocCategoryContract.View2 {
    private ListView mListView;
    private ProgressBar mProgress;
    private DocCategoryPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_online_category);
        mListView = (ListView) findViewById(R.id.lv_doc_category);
        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPresenter.onItemClick(position);
            }
        });
        mPresenter = new DocCategoryPresenter(this, this);
        mPresenter.readIntentIds();
        mPresenter.bindAdapter();
        mPresenter.loadData(true);
    }

    public void onBtnBackClicked(View view) {
        finish();
    }

    @Override
    public void showAdapter(DocCategoryAdapter mAdapter) {
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void showLoading() {
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        mProgress.setVisibility(View.GONE);
    }
}
