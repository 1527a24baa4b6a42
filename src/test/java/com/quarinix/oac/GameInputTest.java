package com.quarinix.oac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GameInputTest {
    private static MotionEvent event(int action, float[][] points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        return MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void touchesKeysAndTiltReachTheEngine() throws Exception {
        Game game = GameRun.start();
        long mark = GameRun.mark();
        game.onTouchEvent(event(MotionEvent.ACTION_DOWN, new float[][] {{10, 20}}));
        game.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), new float[][] {{10, 20}, {30, 40}}));
        game.onTouchEvent(event(MotionEvent.ACTION_MOVE, new float[][] {{11, 21}, {31, 41}}));
        game.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << 8), new float[][] {{11, 21}, {31, 41}}));
        game.onTouchEvent(event(MotionEvent.ACTION_UP, new float[][] {{12, 22}}));
        MotionEvent pad = event(MotionEvent.ACTION_DOWN, new float[][] {{50, 60}});
        pad.setSource(InputDevice.SOURCE_TOUCHPAD);
        game.onTouchEvent(pad);

        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_A, null));
        assertTrue(game.onKeyUp(KeyEvent.KEYCODE_A, null));
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertFalse(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertFalse(game.onKeyUp(KeyEvent.KEYCODE_CAMERA, null));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        game.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1f, 2f, 3f}).build());

        assertEquals(Arrays.asList(
                "nativeTouchPressed 10 20 0",
                "nativeTouchPressed 30 40 1",
                "nativeTouchMoved 11 21 0", "nativeTouchMoved 31 41 1",
                "nativeTouchReleased 31 41 1",
                "nativeTouchReleased 12 22 0",
                "nativeTouchPadPressed 50 300 0",
                "nativeSetOnKeyDown 29", "nativeSetOnKeyUp 29",
                "nativeAccelerometer 1.00 2.00 3.00"),
                GameRun.engine(mark).stream().filter(call -> !call.equals("nativeIsLoginVisible")).collect(Collectors.toList()));
    }
}
