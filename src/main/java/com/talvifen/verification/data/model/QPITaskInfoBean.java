/*
 * Extends QPITaskBean with QPI code, category subdivision and score text. Its static
 * getTaskInfoList maps Cursor rows into a list of these beans through CursorMapper, passing this
 * subclass as the target type.
 */
package com.talvifen.verification.data.model;

import android.database.Cursor;

import com.talvifen.data.CursorMapper;

import java.util.List;

public class QPITaskInfoBean extends QPITaskBean {

    private String qpiCode;
    private String categorySubdivesion;
    private String score;

    public String getQpiCode() {
        return qpiCode;
    }

    public void setQpiCode(String qpiCode) {
        this.qpiCode = qpiCode;
    }

    public String getCategorySubdivesion() {
        return categorySubdivesion;
    }

    public void setCategorySubdivesion(String categorySubdivesion) {
        this.categorySubdivesion = categorySubdivesion;
    }

    /**
     * Overrides use this class's own score field, so Java dispatch sends getScore and setScore
     * here even when they are called through a QPITaskBean reference.
     */
    @Override
    public String getScore() {
        return score;
    }

    @Override
    public void setScore(String score) {
        this.score = score;
    }

    public static List<QPITaskInfoBean> getTaskInfoList(Cursor cursor) {
        return CursorMapper.mapCursorToList(cursor, QPITaskInfoBean.class);
    }
}
