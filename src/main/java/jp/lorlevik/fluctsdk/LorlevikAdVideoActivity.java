/*
 * An activity that plays the URL passed in its intent in a full-screen VideoView and finishes
 * itself when playback completes. Callers get the intent from newIntent, which sets the extra this
 * activity reads.
 */
package jp.lorlevik.fluctsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the video a banner ad asks for, full screen, and closes when it ends.
 */
public class LorlevikAdVideoActivity extends Activity {
    /**
     * The one key shared by newIntent and onCreate, so the writer and the reader cannot disagree.
     */
    private static final String EXTRA_VIDEO_URL = "jp.lorlevik.fluctsdk.VIDEO_URL";

    public static Intent newIntent(Context context, String videoUrl) {
        Intent intent = new Intent(context, LorlevikAdVideoActivity.class);
        intent.putExtra(EXTRA_VIDEO_URL, videoUrl);
        // The banner's context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        // Finishing on completion closes the player without any user action.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        // The URL is read back from the extra set by newIntent. An intent built some other way
        // lacks it.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_VIDEO_URL)));
        videoView.start();
    }
}
