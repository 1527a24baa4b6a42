package com.quarinix.oac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MyVideoViewTest {
    private MyVideoView start() {
        // The "video_name" extra carries the path that is played.
        Intent intent = new Intent().putExtra("video_name", "/data/oac/intro.mp4");
        return Robolectric.buildActivity(MyVideoView.class, intent).setup().get();
    }

    /**
     * Every way of ending the video must both finish this activity and start Game.
     */
    private static void assertHandedToGame(MyVideoView video) {
        assertTrue(video.isFinishing());
        Intent next = shadowOf(video).getNextStartedActivity();
        assertEquals(Game.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void playsTheNamedFileAndSkipStartsTheGame() {
        MyVideoView video = start();
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.surface_view));
        assertEquals("/data/oac/intro.mp4", player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        video.findViewById(R.id.skip).performClick();
        assertHandedToGame(video);
    }

    @Test
    public void completionAndErrorBothStartTheGame() {
        MyVideoView completed = start();
        // The listener is given a null player and still hands over.
        shadowOf((VideoView) completed.findViewById(R.id.surface_view)).getOnCompletionListener().onCompletion(null);
        assertHandedToGame(completed);

        MyVideoView failed = start();
        // onError must report the error as handled (true) and still hand over.
        assertTrue(shadowOf((VideoView) failed.findViewById(R.id.surface_view)).getOnErrorListener().onError(null, 1, 0));
        assertHandedToGame(failed);
    }
}
