/*
 * Fetches the view parameters of one document and turns them into a BDocInfo for the reader
 * screen. loadDocument runs the request on the IO scheduler and delivers the result on the main
 * thread. A successful response goes through openDocument, which combines server values (host,
 * token, page count) with values from the InfoBean (id, format, title) before calling
 * showDocument.
 */
package com.talvifen.document.presenter;

import android.content.Context;

import com.baidu.bdocreader.BDocInfo;
import com.talvifen.document.model.DocDetailResponse;
import com.talvifen.document.model.DocListResponse.InfoBean;
import com.talvifen.document.view.DocDetailContract;
import com.talvifen.util.DocumentApi;
import com.talvifen.util.RetrofitClients;

import rx.Subscriber;

public class DocDetailPresenter {
    /**
     * Set once by the constructor; loadDocument dereferences it, so it must not be null.
     */
    InfoBean mInfoBean;
    private Context mContext;
    DocumentApi service = RetrofitClients.retrofit.create(DocumentApi.class);
    private DocDetailContract.View2 mView;

    public DocDetailPresenter(Context mContext, DocDetailContract.View2 mView, InfoBean mInfoBean) {
        this.mContext = mContext;
        this.mView = mView;
        this.mInfoBean = mInfoBean;
    }

    public void loadDocument() {
        String documentId = mInfoBean.getDocumentId();
        int type = mInfoBean.getType();
        // This is the same request and type parameter that DocListPresenter uses for video items.
        service.getViewParamByDocId(documentId, type)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DocDetailResponse>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onCompleted() {
                    }

                    // Failures are printed and passed to showError, as is a response whose
                    // result is not 1.
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mView.showError(e.getMessage());
                    }

                    @Override
                    public void onNext(DocDetailResponse mResponse) {
                        // A null response is dropped without any callback to the view.
                        if (mResponse == null)
                            return;
                        if (mResponse.getResult() == 1) {
                            openDocument(mResponse);
                        } else {
                            mView.showError(mResponse.getMsg());
                        }
                    }
                });
    }

    private void openDocument(DocDetailResponse mResponse) {
        String baseUrl = mResponse.getHost();
        String docId = mInfoBean.getDocumentId();
        String docType = mInfoBean.getFormat();
        String token = mResponse.getToken();
        int totalpage = mResponse.getPageCount();
        String title = mInfoBean.getTitle();
        // The server's host and token are paired with the bean's id and format; reading starts at
        // page 1.
        BDocInfo docInfo = new BDocInfo(
                baseUrl,
                docId,
                docType,
                token)
                .setLocalFileDir("")
                .setTotalPage(totalpage)
                .setDocTitle(title)
                .setStartPage(1);
        mView.showDocument(docInfo);
    }
}
