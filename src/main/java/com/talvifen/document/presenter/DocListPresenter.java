/*
 * Loads a paged document list for the category ids passed by the previous screen, and opens the
 * right viewer for a tapped item. readIntentIds and bindAdapter must run before loadList, because
 * the response handler writes into the adapter's shared list. loadList either restarts from page 1
 * or asks for the next page, updates the has-more flag from the server's total, and ends through
 * finishLoad to stop the indicator that started it. Tapping a document opens the reader screen
 * directly; tapping a video first fetches its play parameters.
 */
package com.talvifen.document.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.baidu.cloud.videoplayer.demo.info.VideoInfo;
import com.talvifen.application.QPIApplication;
import com.talvifen.document.DocumentAdvancedPlayActivity;
import com.talvifen.document.DocumentOnlineDetailActivity;
import com.talvifen.document.adapter.DocAdapter;
import com.talvifen.document.model.DocDetailResponse;
import com.talvifen.document.model.DocListResponse;
import com.talvifen.document.model.DocListResponse.InfoBean;
import com.talvifen.document.view.DocListContract;
import com.talvifen.model2.ToastUtil;
import com.talvifen.util.DocumentApi;
import com.talvifen.util.RetrofitClients;

import rx.Subscriber;

import java.util.ArrayList;
import java.util.List;

public class DocListPresenter {
    private Context mContext;
    private DocListContract.View2 mView;
    DocAdapter mDocAdapter;

    private String firstId;

    private String secondId;

    private String thirdId;

    DocumentApi service = RetrofitClients.retrofit.create(DocumentApi.class);

    /**
     * Recomputed at the start of each loadList call.
     */
    private int currentPage = 1;

    private int pageSize = 10;

    /**
     * Shared with DocAdapter and changed in place, so the adapter's notifications reflect it.
     */
    private List<InfoBean> infoBeans = new ArrayList<>();

    public DocListPresenter(Context mContext, DocListContract.View2 mView) {
        this.mContext = mContext;
        this.mView = mView;
    }

    public void bindAdapter() {

        mDocAdapter = new DocAdapter(mContext, infoBeans);

        mView.showAdapter(mDocAdapter);

    }

    public void readIntentIds() {
        firstId = ((Activity) mContext).getIntent().getStringExtra("firstId");

        secondId = ((Activity) mContext).getIntent().getStringExtra("secondId");

        thirdId = ((Activity) mContext).getIntent().getStringExtra("thirdId");
    }

    public void loadList(final boolean isMore, final boolean showProgress) {

        // Next page based on what is already held: with 20 items and a page size of 10 this gives
        // 3; with none it gives 1.
        currentPage = infoBeans.size() / pageSize + 1;

        // A refresh ignores the held count and starts over at page 1.
        if (!isMore) {
            currentPage = 1;
        }

        String companyId = QPIApplication.sharedPreferences.getString("companyId", "");
        service.getDocList(companyId, firstId, secondId, thirdId, currentPage, pageSize)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DocListResponse>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // Only the progress variant shows the loading view; refresh gestures use
                        // their own indicators.
                        if (showProgress)
                            mView.showLoading();
                    }

                    // RxJava ends a request with either onCompleted or onError, so finishLoad runs
                    // once per request.
                    @Override
                    public void onCompleted() {
                        //加载完成，调用对应的方法
                        finishLoad(isMore, showProgress);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        //加载完成，调用对应的方法
                        finishLoad(isMore, showProgress);
                    }

                    @Override
                    public void onNext(DocListResponse mResponse) {
                        if (mResponse == null || mResponse.getResult() != 1)
                            return;

                        // The list is cleared only once a valid response arrives, so a failed
                        // refresh keeps the old items.
                        if (!isMore) {
                            infoBeans.clear();
                            mDocAdapter.notifyDataSetChanged();
                        }

                        if (mResponse.getInfo() != null && mResponse.getInfo().size() != 0) {
                            infoBeans.addAll(mResponse.getInfo());

                            mDocAdapter.notifyDataSetChanged();
                        }

                        // Requires an exact match with total: for example, with total 23, pages of
                        // 10, 10 and 3 bring the count to 23 and turn has-more off.
                        if (infoBeans.size() == mResponse.getTotal()) {
                            mView.setHasMore(false);
                        } else {
                            mView.setHasMore(true);
                        }
                    }
                });
    }

    public void onItemClick(int position) {
        Intent i = new Intent();

        InfoBean bean = infoBeans.get(position);

        // Type 1 opens the reader and type 2 the video player; any other type does nothing.
        switch (bean.getType()) {
            case 1:
                //文件
                i.setClass(mContext, DocumentOnlineDetailActivity.class);
                // Passes the Serializable InfoBean under the key that the detail activity reads in
                // onCreate.
                i.putExtra("infoBean", infoBeans.get(position));
                mContext.startActivity(i);
                break;
            case 2:
                //视频
                openVideoPlayer(bean);
                break;
        }
    }

    public void openVideoPlayer(InfoBean bean) {
        String documentId = bean.getDocumentId();

        int type = bean.getType();

        service.getViewParamByDocId(documentId, type)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DocDetailResponse>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        mView.showLoading();
                    }

                    @Override
                    public void onCompleted() {
                        mView.hideLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors only hide the loading view; no message is shown.
                        e.printStackTrace();
                        mView.hideLoading();
                    }

                    @Override
                    public void onNext(DocDetailResponse mResponse) {
                        if (mResponse == null)
                            return;

                        // On success, the response's title, play URL and thumbnail build the
                        // VideoInfo handed to the player; otherwise its msg is shown as a toast.
                        if (mResponse.getResult() == 1) {
                            //播放视频
                            String title = mResponse.getTitle();
                            String url = mResponse.getPlayUrl();
                            VideoInfo mVideoInfo = new VideoInfo(title, url);
                            mVideoInfo.setCanDelete(false);
                            mVideoInfo.setImageUrl(mResponse.getThumb());

                            Intent i = new Intent(mContext, DocumentAdvancedPlayActivity.class);
                            i.putExtra("videoInfo", mVideoInfo);
                            mContext.startActivity(i);
                        } else {
                            ToastUtil.showToast(mContext, mResponse.getMsg());
                        }
                    }
                });
    }

    /**
     * Mirrors how the load began: it hides the progress view if one was shown, and otherwise
     * completes the pull-down or pull-up indicator that matches isMore.
     */
    private void finishLoad(boolean isMore, boolean showProgress) {
        if (showProgress) {
            mView.hideLoading();
        } else if (!isMore) {
            mView.onPushDownRefreshComplete();
        } else {
            mView.onPullUpRefreshComplete();
        }
    }
}
