package com.talvifen.document;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.cloud.videoplayer.demo.info.VideoInfo;
import com.selnedor.ui.PNBaseActivity;
import com.talvifen.net.ServerAddress;
import com.talvifen.pn.R;

/**
 * Plays the video of a document (the "videoInfo" extra from DocListPresenter) in a VideoView.
 */
public class DocumentAdvancedPlayActivity extends PNBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_advanced_play);
        VideoInfo videoInfo = (VideoInfo) getIntent().getSerializableExtra("videoInfo");
        if (videoInfo == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_video_title)).setText(videoInfo.getTitle());
        VideoView videoView = (VideoView) findViewById(R.id.vv_video);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(ServerAddress.resolve(videoInfo.getUrl())));
        videoView.start();
    }

    public void onBtnBackClicked(View view) {
        finish();
    }
}
