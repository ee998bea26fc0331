/*
 * Robolectric tests for CameraActivity: addCameras registers a back and a front camera plus a
 * video encoder with the framework shadows, open starts the screen with the allow_video extra, and
 * bound reads a private use-case field by reflection to ask CameraX whether it is attached to a
 * camera. The tests press the screen's buttons and check the bound use cases, the toasts and the
 * result the screen finishes with. After each test the CameraX provider is shut down and awaited,
 * so one test's bindings do not reach the next.
 */
package br.com.garmero.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Size;
import android.view.View;

import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * The application context; the camera manager shadow and the CameraX provider are both
     * obtained from it, so helpers and tests see the same instances.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The device's cameras, a back one and a front one, and its video encoder. */
    private void addCameras() {
        // A surface-input AVC encoder at 320x240 is registered alongside the cameras for the video
        // mode.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level}).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        // Each of the three formats gets the same two output sizes, and the one built map is
        // shared by both cameras.
        for (int format : new int[]{0x21, 0x22, 0x23}) {
            streams.addOutputSize(format, new Size(320, 240)).addOutputSize(format, new Size(176, 144));
        }
        // Camera ids are String.valueOf(facing), so the back and front cameras get distinct ids
        // and the flip button has a second camera to switch to.
        for (int facing : new int[]{CameraMetadata.LENS_FACING_BACK, CameraMetadata.LENS_FACING_FRONT}) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(c);
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadow.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
            // The active array matches the largest output size, 320x240.
            shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 320, 240));
            shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
            shadowOf(context.getSystemService(CameraManager.class)).addCamera(String.valueOf(facing), c);
        }
    }

    /**
     * setup() drives the activity through create, start and resume, so the screen is live, and
     * asks for permission if needed, when this returns.
     */
    private static ActivityController<CameraActivity> open(boolean allowVideo) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("allow_video", allowVideo);
        return Robolectric.buildActivity(CameraActivity.class, i).setup();
    }

    /** Whether the screen's use case of that name is bound to a camera. */
    private boolean bound(CameraActivity activity, String useCase) {
        try {
            java.lang.reflect.Field field = CameraActivity.class.getDeclaredField(useCase);
            field.setAccessible(true);
            UseCase u = (UseCase) field.get(activity);
            // get() blocks until the provider is ready.
            return u != null && ProcessCameraProvider.getInstance(context).get().isBound(u);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After public void shutDownCameraX() throws Exception {
        // Waiting on the shutdown future keeps a previous test's use cases from still being bound
        // when the next test opens the screen.
        ProcessCameraProvider.getInstance(context).get().shutdownAsync().get();
    }

    @Test public void bindsModesAndFlipAndReturnsAPickedUri() throws Exception {
        // Cameras and the permission must exist before open, or the screen would ask for
        // permission instead of binding.
        addCameras();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = open(true).get();
        // The first binding finishes asynchronously, so the test polls the main looper until the
        // photo use case is bound.
        Live.await(() -> bound(camera, "imageCapture"));
        camera.findViewById(R.id.modeVideo).performClick();
        // The mode switch and the flip are expected to rebind the video use case right away, with
        // no wait.
        assertTrue(bound(camera, "videoCapture"));
        camera.findViewById(R.id.flipButton).performClick();
        assertTrue(bound(camera, "videoCapture"));
        // No toast means neither the mode switch nor the flip reported an error.
        assertNull(ShadowToast.getLatestToast());

        // Recording starts; the stand-in camera gives no frame, so it finalizes with an error.
        View timer = camera.findViewById(R.id.timerText);
        // The first press starts recording: the timer appears and flipping is disabled while it
        // runs.
        camera.findViewById(R.id.captureButton).performClick();
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertFalse(camera.findViewById(R.id.flipButton).isEnabled());
        camera.findViewById(R.id.captureButton).performClick();
        // Stopping finalizes asynchronously, so the test waits for the timer to hide before
        // checking the failure toast.
        Live.await(() -> timer.getVisibility() == View.GONE);
        assertEquals("Falha ao gravar o vídeo", ShadowToast.getTextOfLatestToast());
        camera.findViewById(R.id.modePhoto).performClick();
        // Going back to photo mode after the failed recording must bind the image use case again.
        assertTrue(bound(camera, "imageCapture"));

        // With video allowed, the gallery picker asks for both images and videos through
        // EXTRA_MIME_TYPES.
        camera.findViewById(R.id.galleryButton).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertArrayEquals(new String[]{"image/*", "video/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked URI, fed back as RESULT_OK, must become the screen's own result, and the
        // screen must finish.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(picked, shadowOf(camera).getResultIntent().getData());
        assertTrue(camera.isFinishing());
    }

    /**
     * No permission is granted and no cameras are added, so the screen stops at its permission
     * request; the test answers with a denial and expects a toast, a cancelled result and
     * finishing.
     */
    @Test public void refusedPermissionCancels() {
        CameraActivity camera = open(true).get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
        camera.onRequestPermissionsResult(40, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permissão de câmera negada", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }

    @Test public void withoutVideoOnlyPhotosAndImages() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = open(false).get();
        assertEquals(View.GONE, camera.findViewById(R.id.modeVideo).getVisibility());
        camera.findViewById(R.id.galleryButton).performClick();
        assertEquals("image/*", shadowOf(camera).getNextStartedActivity().getType());
        camera.findViewById(R.id.closeButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }
}
