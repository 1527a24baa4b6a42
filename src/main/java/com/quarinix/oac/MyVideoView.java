/*
 * Fullscreen activity that plays an intro video named by an intent extra, then starts Game and
 * finishes itself. Playback completing, a playback error, the skip button and a missing or failing
 * video path all end in startGameActivity. The static sIsVideoFinished tells onResume not to
 * restart playback once that handoff has happened.
 */
package com.quarinix.oac;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.VideoView;

public class MyVideoView extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {
    private static final String LOG_TAG = "OAC_VideoView";
    
    private String mIntroVideo;
    private static boolean sIsVideoFinished;
    private ImageButton mSkip;
    private VideoView mVideoView;

    static {
        Log.i(LOG_TAG, "MyVideoView class loaded");
    }

    public static int isVideoCompleted() {
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Toast.makeText(this, "Welcome back to Quarinix, adventurer", Toast.LENGTH_SHORT).show();
        Log.i(LOG_TAG, "MyVideoView.onCreate() - starting video playback");
        
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.videoview);
        
        mSkip = findViewById(R.id.skip);
        // The skip button starts hidden.
        mSkip.setVisibility(View.GONE);
        mSkip.setOnClickListener(this);
        
        initializeVideo();
        playVideo();
    }

    private void initializeVideo() {
        // The flag is static and left true by an earlier instance, so it is reset for this
        // playback.
        sIsVideoFinished = false;
        if (mIntroVideo == null) {
            // "video_name" takes priority. "video_path" is read only when the first extra is
            // absent.
            this.mIntroVideo = getIntent().getStringExtra("video_name");
            
            if (this.mIntroVideo == null) {
                this.mIntroVideo = getIntent().getStringExtra("video_path");
            }
        }
        
        Log.i(LOG_TAG, "Video file: " + this.mIntroVideo);
        
        try {
            this.mVideoView = findViewById(R.id.surface_view);
            this.mVideoView.setOnCompletionListener(this);
            this.mVideoView.setOnErrorListener(this);
            
            if (mIntroVideo != null) {
                this.mVideoView.setVideoPath(mIntroVideo);
            } else {
                Log.w(LOG_TAG, "Video path is null, finishing");
                // This finishes during onCreate. finishVideo nulls mVideoView, so the following
                // playVideo call does nothing.
                startGameActivity();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error initializing video: " + e.getMessage());
            startGameActivity();
        }
    }

    private void playVideo() {
        if (this.mVideoView != null) {
            this.mVideoView.start();
            this.mVideoView.requestFocus();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(LOG_TAG, "Video completed normally");
        startGameActivity();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(LOG_TAG, "Video error: " + what + " / " + extra);
        startGameActivity();
        // Returning true marks the error handled, so VideoView shows no error dialog and does not
        // also call onCompletion, which would start Game a second time.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.skip) {
            startGameActivity();
        }
    }

    private void startGameActivity() {
        Log.i(LOG_TAG, "Starting game after video");
        // Set before finishing, so a resume arriving during teardown will not restart playback.
        sIsVideoFinished = true;
        startActivity(new Intent(this, Game.class));
        finishVideo();
    }

    private void finishVideo() {
        if (this.mVideoView != null) {
            this.mVideoView.stopPlayback();
            // Nulling the view makes playVideo, onPause and onResume skip it from now on.
            this.mVideoView = null;
        }
        finish();
    }

    @Override
    protected void onPause() {
        Log.i(LOG_TAG, "onPause()");
        if (this.mVideoView != null && this.mVideoView.canPause()) {
            this.mVideoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.i(LOG_TAG, "onResume()");
        super.onResume();
        // Resumes playback after a pause only while the handoff to Game has not happened.
        if (this.mVideoView != null && !sIsVideoFinished) {
            this.mVideoView.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
