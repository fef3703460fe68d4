/*
 * Shows one online document in a BDocView. The InfoBean passed in by the list screen is handed to
 * DocDetailPresenter, which fetches view parameters and calls back showDocument or showError
 * through DocDetailContract.View2. showDocument registers a load listener before it starts the
 * load, so the progress bar is hidden on both success and failure, and the document view is made
 * visible only on success. Two text buttons step the font scale between 0.5 and 2.
 */
package com.talvifen.document;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.bdocreader.BDocInfo;
import com.baidu.bdocreader.BDocView;
import com.talvifen.document.model.DocListResponse.InfoBean;
import com.talvifen.document.presenter.DocDetailPresenter;
import com.talvifen.document.view.DocDetailContract;
import com.talvifen.pn.R;
import com.talvifen.ui.customviews.MessageDialog;
import com.selnedor.ui.PNBaseActivity;

public class DocumentOnlineDetailActivity extends PNBaseActivity implements DocDetailContract.View2{

    ProgressBar mProgress;
    BDocView mDocView;
    /**
     * Font scale shared by both buttons; it starts at 1 and moves in steps of 0.5.
     */
    float currentSize = 1;
    /**
     * Created with the activity on the main thread, so posted runnables run on the main looper
     * whatever thread the load callbacks arrive on.
     */
    Handler mHandler = new Handler();
    InfoBean infoBean;
    DocDetailPresenter documentViewPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_doc_view);
        // Reads the intent extra into infoBean. It has to run before the presenter is built,
        // because the presenter captures the field's value at that moment.
        showLoading();

        mDocView = (BDocView) this.findViewById(R.id.dv_doc);
        mProgress = (ProgressBar) this.findViewById(R.id.progressBar);
        TextView tvBigger = (TextView) this.findViewById(R.id.tv_bigger);
        TextView tvSmaller = (TextView) this.findViewById(R.id.tv_smaller);
        tvBigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at 2: starting from 1, taps give 1.5, then 2, then stay at 2.
                currentSize = Math.min(2, currentSize + 0.5f);
                mDocView.setFontSize(currentSize);
            }
        });

        tvSmaller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at 0.5: starting from 1, one tap gives 0.5 and further taps keep it
                // there.
                currentSize = Math.max(0.5f, currentSize - 0.5f);
                mDocView.setFontSize(currentSize);
            }
        });
        documentViewPresenter = new DocDetailPresenter(this, this, infoBean);
        // Starts the request; the result comes back later through showDocument or showError.
        documentViewPresenter.loadDocument();
    }

    private void showLoading() {
        // The key matches the one DocListPresenter.onItemClick writes.
        infoBean = (InfoBean) getIntent().getSerializableExtra("infoBean");
    }

    @Override
    public void showDocument(BDocInfo bDocInfo) {
        try {
            // The listener is attached before loadDoc so that the callbacks from this load reach
            // it.
            mDocView.setOnDocLoadStateListener(new BDocView.OnDocLoadStateListener() {
                @Override
                public void onDocLoadComplete() {
                    Log.d("test", "onDocLoadComplete");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setVisibility(View.GONE);
                            mDocView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void onDocLoadFailed(String msg) {
                    Log.d("test", "onDocLoadFailed errorDesc=" + msg);

                    // The failure text is matched by prefix only to choose a log line; every
                    // branch ends the same way, by hiding the progress bar below.
                    if (msg.startsWith("BDOCINFO_CHECK_FAILED")) {
                        Log.d("test", "bdocInfo is invalid");
                    } else if (msg.startsWith("LOAD_RENDER_FALED")) {
                        Log.d("test", "load render failed, please connect to Baidu Cloud");
                    } else if (msg.startsWith("RENDER_INTERNAL_ERROR")) {
                        Log.d("test", "render error, may be the token is expired");
                        // Takes the part after '=' and drops ')', so a message such as
                        // RENDER_INTERNAL_ERROR(code=5) logs 5.
                        Log.d("test", "render error, code=" + msg.split("=")[1].replace(")", ""));
                    }
                    // Only the progress bar is hidden here; the document view keeps its current
                    // visibility.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onCurrentPageChanged(int page) {
                    Log.i("test", "currentPage = " + page);
                }
            });

            mDocView.loadDoc(bDocInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showError(String msg) {
        // Appends a question asking whether to exit; clicking the dialog's button finishes the
        // activity.
        new MessageDialog(this, msg + "，先退出吗?", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }).show();
    }
}
