/*
 * Captures a photo or video, or picks a file from the gallery, and returns its content Uri as the
 * activity result. onCreate wires the controls and asks for permissions. startCamera then gets the
 * camera provider asynchronously and builds both capture use cases once. bindUseCases binds the
 * preview together with either photo or video capture, depending on videoMode, and is re-run on
 * every camera flip or mode switch. Every path ends in returnResult or cancelAndFinish. While
 * recordingActive is true, flipping, mode changes and the gallery are locked.
 */
package br.com.garmero.app;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.MediaStoreOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Câmera do chat: pré-visualização, botão de captura, botões de galeria e inverter
 * câmera, e a seleção Foto / Vídeo (apenas Foto quando o vídeo não é permitido).
 *
 * Devolve um {@link android.net.Uri} via resultado da activity — foto salva no
 * MediaStore ou vídeo capturado, ou um arquivo escolhido na galeria do aparelho.
 */
public class CameraActivity extends ComponentActivity {

    /** Só recebido por intent: se o usuário pode enviar/escolher vídeo. */
    public static final String EXTRA_ALLOW_VIDEO = "allow_video";

    /**
     * Identifies this activity's permission callback in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST = 40;
    /**
     * Matched in onActivityResult so only the gallery picker's answer is used as a result.
     */
    private static final int GALLERY_REQUEST = 41;

    private PreviewView previewView;
    private View captureButton;
    private TextView modePhoto;
    private TextView modeVideo;
    private TextView timerText;
    private TextView flipButton;
    private TextView galleryButton;

    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    private VideoCapture<Recorder> videoCapture;
    /**
     * Swapped between the back and front camera by the flip button. Any change takes effect only
     * after bindUseCases runs again.
     */
    private CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

    /**
     * Read from the intent in onCreate, defaulting to true when the extra is absent.
     */
    private boolean allowVideo = true;
    private boolean videoMode = false;
    /**
     * Set when a recording starts. It is cleared only by resetAfterRecording on failure, because a
     * successful recording finishes the activity.
     */
    private boolean recordingActive = false;
    private Recording recording;

    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private long recordStartMs = 0;
    /**
     * Shows the elapsed recording time, refreshed every 500 ms so it never lags a second behind.
     * For example, 75000 ms elapsed gives s = 75 and the text "01:15".
     */
    private final Runnable timerTick = new Runnable() {
        @Override public void run() {
            long s = (SystemClock.elapsedRealtime() - recordStartMs) / 1000;
            timerText.setText(String.format("\u25cf %02d:%02d", s / 60, s % 60));
            timerHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on during long previews or recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Impede capturas de tela e a miniatura nos apps recentes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_camera);

        // Without video, both mode labels are hidden below and videoMode stays false, so only
        // photos are taken.
        allowVideo = getIntent().getBooleanExtra(EXTRA_ALLOW_VIDEO, true);

        previewView = findViewById(R.id.previewView);
        captureButton = findViewById(R.id.captureButton);
        modePhoto = findViewById(R.id.modePhoto);
        modeVideo = findViewById(R.id.modeVideo);
        timerText = findViewById(R.id.timerText);
        flipButton = findViewById(R.id.flipButton);
        galleryButton = findViewById(R.id.galleryButton);

        findViewById(R.id.closeButton).setOnClickListener(v -> cancelAndFinish());
        galleryButton.setOnClickListener(v -> { if (!recordingActive) openGallery(); });
        flipButton.setOnClickListener(v -> {
            if (recordingActive) return;
            // Rebinding is needed for the new selector to take effect. It is blocked during
            // recording so an active recording is not unbound.
            cameraSelector = (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA)
                    ? CameraSelector.DEFAULT_FRONT_CAMERA
                    : CameraSelector.DEFAULT_BACK_CAMERA;
            bindUseCases();
        });
        modePhoto.setOnClickListener(v -> setVideoMode(false));
        modeVideo.setOnClickListener(v -> setVideoMode(true));
        captureButton.setOnClickListener(v -> onCaptureTapped());

        if (!allowVideo) {
            modeVideo.setVisibility(View.GONE);
            modePhoto.setVisibility(View.GONE);
        }
        updateModeLabels();

        if (hasCameraPermission()) {
            startCamera();
        } else {
            // Camera and microphone are requested together. Only the camera result decides whether
            // the activity continues.
            requestPermissions(neededPermissions(), PERMISSION_REQUEST);
        }
    }

    private String[] neededPermissions() {
        // On Android 9 and older, writing to MediaStore also needs storage permission.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    }

    private boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasAudioPermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST) return;
        // O áudio só é exigido para vídeo; a câmera basta para a foto. Sem ele, o vídeo
        // grava mudo (withAudioEnabled é condicionado a hasAudioPermission).
        if (hasCameraPermission()) {
            startCamera();
        } else {
            Toast.makeText(this, "Permissão de câmera negada", Toast.LENGTH_SHORT).show();
            cancelAndFinish();
        }
    }

    /**
     * The provider arrives as a future. The listener runs on the main executor, so it may touch
     * views and bind use cases there.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future =
                ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                // Both use cases are built once and reused by every bindUseCases call.
                imageCapture = new ImageCapture.Builder().build();
                // Aims for HD video, falling back to another quality by the given strategy when
                // the device lacks HD.
                Recorder recorder = new Recorder.Builder()
                        .setQualitySelector(QualitySelector.from(Quality.HD,
                                FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
                        .build();
                videoCapture = VideoCapture.withOutput(recorder);
                bindUseCases();
            } catch (Exception e) {
                Toast.makeText(this, "Falha ao iniciar a câmera", Toast.LENGTH_SHORT).show();
                cancelAndFinish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindUseCases() {
        // A flip tapped before the provider is ready is ignored. startCamera binds later with the
        // current selector.
        if (cameraProvider == null) return;
        // Everything is unbound first, because each bind pairs the preview with exactly one
        // capture use case.
        cameraProvider.unbindAll();
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        try {
            if (videoMode) {
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, videoCapture);
            } else {
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Câmera indisponível", Toast.LENGTH_SHORT).show();
        }
    }

    private void setVideoMode(boolean video) {
        // A switch is ignored while recording, when the mode is unchanged, or when video is not
        // allowed.
        if (recordingActive || videoMode == video || !allowVideo) return;
        videoMode = video;
        updateModeLabels();
        bindUseCases();
    }

    private void updateModeLabels() {
        // Indica a seleção com brilho (foto apagada acende ao virar vídeo, e vice-versa).
        modePhoto.setTextColor(videoMode ? 0x80FFFFFF : 0xFFFFFFFF);
        modeVideo.setTextColor(videoMode ? 0xFFFFFFFF : 0x80FFFFFF);
    }

    private void onCaptureTapped() {
        if (videoMode) {
            if (recordingActive) stopRecording(); else startRecording();
        } else {
            takePhoto();
        }
    }

    private void takePhoto() {
        if (imageCapture == null) return;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "kis_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(
                getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values).build();
        // Disabled to stop a second capture while one is saving. It is re-enabled only on error,
        // since success ends the activity.
        captureButton.setEnabled(false);
        imageCapture.takePicture(options, ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override public void onImageSaved(ImageCapture.OutputFileResults results) {
                        // A null Uri here makes returnResult cancel instead of returning.
                        returnResult(results.getSavedUri());
                    }
                    @Override public void onError(ImageCaptureException exception) {
                        captureButton.setEnabled(true);
                        Toast.makeText(CameraActivity.this, "Falha ao tirar a foto",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void startRecording() {
        if (videoCapture == null) return;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "kis_" + System.currentTimeMillis() + ".mp4");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        MediaStoreOutputOptions outputOptions = new MediaStoreOutputOptions.Builder(
                getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                .setContentValues(values).build();

        PendingRecording pending = videoCapture.getOutput()
                .prepareRecording(this, outputOptions);
        // Without the microphone permission, the video still records, but without sound.
        if (hasAudioPermission()) pending = pending.withAudioEnabled();

        // The locked UI state is set before start, so taps during startup cannot flip the camera
        // or open the gallery.
        recordingActive = true;
        captureButton.setBackgroundResource(R.drawable.capture_recording);
        flipButton.setEnabled(false);
        galleryButton.setEnabled(false);
        recordStartMs = SystemClock.elapsedRealtime();
        timerText.setVisibility(View.VISIBLE);
        timerHandler.post(timerTick);

        recording = pending.start(ContextCompat.getMainExecutor(this),
                new Consumer<VideoRecordEvent>() {
                    @Override public void accept(VideoRecordEvent event) {
                        // Only the Finalize event is handled, and other recording events are
                        // ignored.
                        if (event instanceof VideoRecordEvent.Finalize) {
                            VideoRecordEvent.Finalize finalize = (VideoRecordEvent.Finalize) event;
                            timerHandler.removeCallbacks(timerTick);
                            if (!finalize.hasError()) {
                                // A successful recording finishes the activity with the file's
                                // Uri, so the UI is not reset.
                                returnResult(finalize.getOutputResults().getOutputUri());
                            } else {
                                resetAfterRecording();
                                Toast.makeText(CameraActivity.this,
                                        "Falha ao gravar o vídeo", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    private void stopRecording() {
        if (recording != null) {
            // Stopping is asynchronous. The result is delivered later through the Finalize event
            // in startRecording.
            recording.stop();
            recording = null;
        }
    }

    private void resetAfterRecording() {
        recordingActive = false;
        captureButton.setBackgroundResource(R.drawable.capture_ring);
        flipButton.setEnabled(true);
        galleryButton.setEnabled(true);
        timerText.setVisibility(View.GONE);
        timerHandler.removeCallbacks(timerTick);
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (allowVideo) {
            // When video is allowed, the wildcard type combined with the extra MIME list limits
            // the picker to images and videos.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            intent.setType("image/*");
        }
        try {
            startActivityForResult(intent, GALLERY_REQUEST);
        } catch (Exception e) {
            Toast.makeText(this, "Galeria indisponível", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled picks, or picks without data, leave the camera open.
        if (requestCode == GALLERY_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            returnResult(data.getData());
        }
    }

    private void returnResult(Uri uri) {
        // A missing Uri is reported to the caller as a cancellation.
        if (uri == null) {
            cancelAndFinish();
            return;
        }
        Intent result = new Intent();
        result.setData(uri);
        setResult(RESULT_OK, result);
        finish();
    }

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timerHandler.removeCallbacks(timerTick);
        // A recording still running when the activity is destroyed is stopped so the recorder is
        // released.
        if (recording != null) {
            recording.stop();
            recording = null;
        }
    }
}
