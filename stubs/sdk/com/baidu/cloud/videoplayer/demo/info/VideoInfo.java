// Stand-in for the Baidu cloud video player demo's VideoInfo (closed SDK, no registry serves it).
package com.baidu.cloud.videoplayer.demo.info;

import java.io.Serializable;

public class VideoInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String title;
    private final String url;
    private boolean canDelete;
    private String imageUrl;

    public VideoInfo(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
