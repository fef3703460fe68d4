/*
 * Callbacks DocListPresenter uses on its list screen: attaching the adapter, setting the has-more
 * flag, toggling the loading view and completing pull-down or pull-up refreshes.
 */
package com.talvifen.document.view;

import com.talvifen.document.adapter.DocAdapter;

public class DocListContract {
    public interface View2 {
        void showAdapter(DocAdapter mAdapter);
        void setHasMore(boolean hasMore);
        void showLoading();
        void hideLoading();
        void onPullUpRefreshComplete();
        void onPushDownRefreshComplete();
    }
}
