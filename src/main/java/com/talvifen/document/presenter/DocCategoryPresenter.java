/*
 * Drives a screen of nested document categories, up to three levels deep. readIntentIds restores
 * the ids and depth passed by the parent screen. bindAdapter must run before loadData(true),
 * because results go straight into the adapter's shared list. A click stores the chosen id at the
 * current depth, asks for that category's children and then decides where to go. It opens another
 * category screen, carrying the same depth value, if children exist and depth is below 2, and the
 * document list otherwise.
 */
package com.talvifen.document.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talvifen.application.QPIApplication;
import com.talvifen.document.DocumentOnlineActivity;
import com.talvifen.document.DocumentOnlineCategoryActivity;
import com.talvifen.document.adapter.DocCategoryAdapter;
import com.talvifen.document.model.CategoryResponse;
import com.talvifen.document.view.DocCategoryContract;
import com.talvifen.util.DocumentApi;
import com.talvifen.util.RetrofitClients;

import rx.Subscriber;

import java.util.ArrayList;
import java.util.List;

public class DocCategoryPresenter {
    DocumentApi service = RetrofitClients.retrofit.create(DocumentApi.class);

    private Context mContext;

    private String firstId;

    private String secondId;

    private String thirdId;

    private String companyId;

    /**
     * Depth of this screen: 0 at the top and one more on each nested category screen. It selects
     * which id a click fills and caps nesting at 2.
     */
    private int count = 0;

    private DocCategoryContract.View2 mView;

    DocCategoryAdapter mAdapter;

    /**
     * Shared with DocCategoryAdapter and cleared and refilled in place, so the adapter keeps the
     * same reference.
     */
    List<CategoryResponse.CategoryInfo> infoBeans = new ArrayList<>();

    public DocCategoryPresenter(Context mContext, DocCategoryContract.View2 mView) {

        this.mContext = mContext;

        this.mView = mView;
    }

    public void loadData(final boolean isShowData) {

        // Read from shared preferences on every call, replacing any value readIntentIds took from
        // the intent.
        companyId = QPIApplication.sharedPreferences.getString("companyId", "");

        // The request carries only firstId and secondId.
        service.getCategoryList(companyId, firstId, secondId).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CategoryResponse>() {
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
                        mView.hideLoading();
                    }

                    @Override
                    public void onNext(CategoryResponse mResponse) {
                        // A null response, or a result other than 1, leaves the list and the
                        // screen unchanged.
                        if (mResponse == null || mResponse.getResult() != 1)
                            return;

                        if (!isShowData) {
                            //如果不是显示数据，则应该跳转
                            navigateAfterLoad(mResponse);
                        } else {
                            //展示数据
                            infoBeans.clear();

                            // An empty result still notifies the adapter, so the list shows as
                            // empty after the clear.
                            if (mResponse.getInfo() == null || mResponse.getInfo().size() == 0) {
                                mAdapter.notifyDataSetChanged();
                                return;
                            }

                            infoBeans.addAll(mResponse.getInfo());

                            mAdapter.notifyDataSetChanged();
                        }

                    }
                });
    }

    public void bindAdapter() {
        mAdapter = new DocCategoryAdapter(mContext, infoBeans);
        mView.showAdapter(mAdapter);
    }

    public void readIntentIds() {
        firstId = ((Activity) mContext).getIntent().getStringExtra("firstId");

        secondId = ((Activity) mContext).getIntent().getStringExtra("secondId");

        companyId = ((Activity) mContext).getIntent().getStringExtra("companyId");

        // A missing extra gives -1, so the top screen ends at 0 after the increment; a child
        // screen that receives 0 from its parent ends at 1.
        count = ((Activity) mContext).getIntent().getIntExtra("count", -1);
        count++;
    }

    /**
     * 如果点击之后还有分类，则打开分类展示界面
     * 如果点击之后无分类，则打开文件展示界面
     *
     * @param position
     */
    public void onItemClick(int position) {
        // Values above 2 set no id but still trigger a load.
        switch (count) {
            case 0:
                firstId = infoBeans.get(position).getId() + "";
                break;
            case 1:
                secondId = infoBeans.get(position).getId() + "";
                break;
            case 2:
                thirdId = infoBeans.get(position).getId() + "";
                break;
        }
        // Passing false sends the response to navigateAfterLoad instead of refreshing this list.
        loadData(false);

    }

    /**
     * Hands the chosen ids to the document list, whose presenter reads the same three keys.
     */
    public void openDocumentActivity() {
        Intent i = new Intent(mContext, DocumentOnlineActivity.class);
        i.putExtra("firstId", firstId);
        i.putExtra("secondId", secondId);
        i.putExtra("thirdId", thirdId);
        mContext.startActivity(i);
    }

    public void openCategoryActivity() {
        Intent i = new Intent(mContext, DocumentOnlineCategoryActivity.class);
        i.putExtra("firstId", firstId);
        i.putExtra("secondId", secondId);
        i.putExtra("thirdId", thirdId);
        // The child screen adds one to this value in its own readIntentIds.
        i.putExtra("count", count);
        mContext.startActivity(i);
    }

    /**
     * Example: on a depth-1 screen a click sets secondId; if children are found, a depth-2
     * category screen opens, and if none are found, the document list opens. At depth 2 the
     * document list opens either way.
     */
    private void navigateAfterLoad(CategoryResponse mResponse) {
        if (mResponse.getInfo() == null || mResponse.getInfo().size() == 0) {
            openDocumentActivity();
        } else if (count == 2) {
            openDocumentActivity();
        } else {
            openCategoryActivity();
        }
    }
}
