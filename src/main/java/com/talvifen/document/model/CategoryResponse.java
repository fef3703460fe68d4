/*
 * Response of the category-list request. DocCategoryPresenter accepts it only when getResult() is
 * 1, then shows or navigates on the CategoryInfo entries in info.
 */
package com.talvifen.document.model;

import java.util.List;

public class CategoryResponse {

    private int result;
    private String msg;

    private List<CategoryInfo> info;

    public int getResult() {
        return result;
    }

    public List<CategoryInfo> getInfo() {
        return info;
    }

    public static class CategoryInfo {
        private int id;
        private String name;
        private int type;
        private String creator;
        private long create_date;
        private long operate_date;
        private int company_id;
        private int state;

        /**
         * DocCategoryPresenter.onItemClick turns this id into a string that becomes the next
         * level's category id.
         */
        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }


        public long getCreateDate() {
            return create_date;
        }

        public String getCreator() {
            return creator;
        }
    }
}
