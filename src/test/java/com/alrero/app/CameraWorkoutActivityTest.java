package com.alrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraWorkoutActivityTest {
    @Before public void reset() { AppState.instance = null; }

    @Test public void cameraRepsAreCreditedAndUnlock() {
        Application app = RuntimeEnvironment.getApplication();
        AppState state = AppState.get(app);
        state.settings.unlockReps = 3;
        state.save();
        WorkoutOverlayActivity overlay = Robolectric.buildActivity(WorkoutOverlayActivity.class,
            new Intent().putExtra("appName", "Instagram")).setup().get();
        TestViews.click(overlay, "Start Camera Workout");
        Intent started = shadowOf(overlay).getNextStartedActivityForResult().intent;

        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraWorkoutActivity> controller =
            Robolectric.buildActivity(CameraWorkoutActivity.class, started).setup();
        CameraWorkoutActivity camera = controller.get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera device = ReflectionHelpers.getField(camera, "camera");
        Camera.Size size = device.getParameters().getPreviewSize();
        // A dark block on a light background, at rest, then lower by a fifth of the height, then
        // back: three times.
        for (int rep = 0; rep < 3; rep++) {
            for (int top : new int[]{100, 100 + size.height / 5, 100}) {
                byte[] frame = new byte[size.width * size.height * 3 / 2];
                Arrays.fill(frame, (byte) 200);
                Arrays.fill(frame, top * size.width, (top + 80) * size.width, (byte) 20);
                shadowOf(device).invokePreviewCallback(frame);
            }
        }
        assertTrue(TestViews.texts(camera).contains("3 / 3"));
        TestViews.click(camera, "Done");
        controller.pause();
        assertTrue(shadowOf(device).isReleased());

        ShadowActivity result = shadowOf(camera);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        shadowOf(overlay).receiveResult(started, result.getResultCode(), result.getResultIntent());
        assertEquals(3, state.history.get(0).reps);
        assertEquals("pushups", state.history.get(0).exercise);
        assertTrue(overlay.isFinishing());
    }

    @Test public void refusedCameraCancels() {
        CameraWorkoutActivity camera = Robolectric.setupActivity(CameraWorkoutActivity.class);
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
        camera.onRequestPermissionsResult(300, new String[]{Manifest.permission.CAMERA},
            new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }

    @Test public void counterNeedsTheFullTravelAndTheWayBack() {
        CameraWorkoutActivity.RepCounter counter = new CameraWorkoutActivity.RepCounter(0.15f);
        for (float pos : new float[]{0.5f, 0.6f, 0.42f, 0.55f}) counter.add(pos);
        assertEquals("jitter under the travel", 0, counter.reps);
        counter.add(0.7f);
        counter.add(0.68f);
        assertEquals("away without coming back", 0, counter.reps);
        counter.add(0.5f);
        counter.add(0.3f);
        counter.add(0.52f);
        assertEquals("down and back, then up and back", 2, counter.reps);
    }
}
