/*
 * View parameters for one item. DocDetailPresenter reads them to build a document reader request,
 * and DocListPresenter reads them to start video playback; both act only when result is 1.
 */
package com.talvifen.document.model;

public class DocDetailResponse {

    private int result;
    private String msg;
    private String thum;
    private int pageCont;
    private String token;
    private String ak;
    private String host;
    private String title;
    //下面这个playurl是视频信息里面专用字段
    private String playurl;

    public String getMsg() {
        return msg;
    }

    public int getResult() {
        return result;
    }

    public String getToken() {
        return token;
    }

    public String getHost() {
        return host;
    }

    /**
     * Returns the pageCont field; DocDetailPresenter passes this value to the reader as the total
     * page count.
     */
    public int getPageCount() {
        return pageCont;
    }

    public String getThumb() {
        return thum;
    }

    public String getTitle() {
        return title;
    }

    public String getPlayUrl() {
        return playurl;
    }
}
