package com.talvifen.document;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.selnedor.ui.PNBaseActivity;
import com.talvifen.document.adapter.DocAdapter;
import com.talvifen.document.presenter.DocListPresenter;
import com.talvifen.document.view.DocListContract;
import com.talvifen.pn.R;

/**
 * Documents of one category, 10 a page; scrolling to the end loads the next page. A click opens
 * the reader or the video player, as DocListPresenter decides.
 */
public class DocumentOnlineActivity extends PNBaseActivity implements DocListContract.View2 {
    private ListView mListView;
    private ProgressBar mProgress;
    private DocListPresenter mPresenter;
    private boolean hasMore = false;
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_online);
        mListView = (ListView) findViewById(R.id.lv_doc_list);
        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPresenter.onItemClick(position);
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (hasMore && !loading && total > 0 && first + visible >= total) {
                    loading = true;
                    mPresenter.loadList(true, false);
                }
            }
        });
        mPresenter = new DocListPresenter(this, this);
        mPresenter.readIntentIds();
        mPresenter.bindAdapter();
        loading = true;
        mPresenter.loadList(false, true);
    }

    public void onBtnBackClicked(View view) {
        finish();
    }

    @Override
    public void showAdapter(DocAdapter mAdapter) {
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @Override
    public void showLoading() {
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        loading = false;
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onPullUpRefreshComplete() {
        loading = false;
    }

    @Override
    public void onPushDownRefreshComplete() {
        loading = false;
    }
}
