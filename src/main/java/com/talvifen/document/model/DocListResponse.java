/*
 * One page of the document list: result 1 marks success, info carries the page's items and total
 * the full item count. DocListPresenter compares total with what it holds to decide whether more
 * pages exist. Both classes are Serializable so that an InfoBean can travel as an intent extra to
 * the detail screen.
 */
package com.talvifen.document.model;

import java.io.Serializable;
import java.util.List;

public class DocListResponse implements Serializable {
    public int getResult() {
        return result;
    }

    private int result;
    private String msg;

    public int getTotal() {
        return total;
    }

    private int total;
    private List<InfoBean> info;

    public List<InfoBean> getInfo() {
        return info;
    }

    public static class InfoBean implements Serializable {

        private int id;
        private String channel;
        private int company_id;
        private String format;
        private String media_id;
        private String document_id;
        private int type;
        private String status;
        private int state;
        private long create_date;
        private long operate_date;
        private int first_id;
        private String title;
        private String creator;
        private String operator;
        private int size;
        private int duration;
        private int second_id;
        private int third_id;
        private String tip;

        /**
         * Used as the document id both in the view-parameter request and in the reader's BDocInfo.
         */
        public String getDocumentId() {
            return document_id;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Chooses the row icon in DocAdapter and is passed to the reader as the document type.
         */
        public String getFormat() {
            return format;
        }

        public long getCreateDate() {
            return create_date;
        }

        public String getCreator() {
            return creator;
        }

        /**
         * DocListPresenter opens the reader for 1 and the video player for 2; any other value does
         * nothing on click.
         */
        public int getType() {
            return type;
        }
    }
}
