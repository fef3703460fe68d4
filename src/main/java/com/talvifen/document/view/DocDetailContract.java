/*
 * Callbacks DocDetailPresenter uses to hand a ready BDocInfo to the reader screen or to report a
 * failure message.
 */
package com.talvifen.document.view;

import com.baidu.bdocreader.BDocInfo;

public class DocDetailContract {
    public interface View2 {

        void showDocument(BDocInfo bDocInfo);

        void showError(String msg);
    }

}
