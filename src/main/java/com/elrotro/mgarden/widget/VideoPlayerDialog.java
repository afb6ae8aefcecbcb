/*
 * Full-screen, title-less black dialog that holds a VideoView. play shows the dialog, sets the URI
 * and starts playback, and reaching the end of the video dismisses the dialog.
 */
package com.elrotro.mgarden.widget;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

/**
 * 全屏视频播放，播完关闭
 */
public class VideoPlayerDialog extends Dialog {
    private final VideoView videoView;

    public VideoPlayerDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        videoView = new VideoView(activity);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dismiss();
            }
        });
        setContentView(videoView);
    }

    /**
     * The same VideoView is reused on every call, so a new URI replaces the previous one.
     */
    public void play(Uri uri) {
        show();
        videoView.setVideoURI(uri);
        videoView.start();
    }
}
