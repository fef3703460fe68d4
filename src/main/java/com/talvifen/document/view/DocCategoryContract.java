/*
 * Callbacks DocCategoryPresenter needs from its category screen: receiving the adapter and
 * toggling the loading indicator.
 */
package com.talvifen.document.view;

import com.talvifen.document.adapter.DocCategoryAdapter;

public class DocCategoryContract {
    public interface View2 {

        void showAdapter(DocCategoryAdapter mAdapter);

        void showLoading();

        void hideLoading();
    }
}
