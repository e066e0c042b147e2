/*
 * Records a short square video through a child CameraFragment held in R.id.cameraContainer.
 * onCreate creates or recovers that child, and onStart registers with the EventBus and configures
 * the camera for video. The action button then toggles between starting takeVideo into the view
 * model's video file and stopping it. CameraEvent messages drive the rest. RecordingStarted
 * schedules a ten-second countdown after a one-second delay, and the countdown's finish stops
 * recording. Finished disables the button and navigates onward. onStop stops an active recording
 * before unregistering from the bus.
 */
package co.dalvevel.ekyc.ui.kyc;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import co.dalvevel.ekyc.R;
import co.dalvevel.ekyc.ui.kyc.camera.CameraFragment;

import com.google.android.material.button.MaterialButton;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.SizeSelectors;

import co.dalvevel.ekyc.event.CameraEvent;

import java.io.File;
import java.util.LinkedHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Intrinsics;

import util.ViewUtils;

import co.dalvevel.ekyc.viewmodel.KycViewModel;

public final class VideoFragment extends KYCFragment {
    /**
     * Set in onCreate; every camera method reads it and throws via
     * throwUninitializedPropertyAccessException if called earlier.
     */
    public CameraFragment controller;
    public final Lazy eventBus$delegate;
    /**
     * True from the first button press until stopRecording. It decides whether a press starts or
     * stops, and whether onStop must stop the camera.
     */
    public boolean isRecording;
    /**
     * Non-synchronized lazy, so it must be read on the main thread only.
     */
    public final Lazy viewModel$delegate;
    public final CountDownTimer recordTimer;
    private final Handler recordTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * View id to view; cleared in onDestroyView so views from a destroyed hierarchy are never
     * returned.
     */
    public LinkedHashMap viewCache = new LinkedHashMap();

    /**
     * The flag is set before the camera is touched, so a second press reaches stopRecording. The
     * camera's own action icon is hidden because recording is driven from btnAction.
     */
    public static final void onActionClick(VideoFragment this$0, View view) {
        if (this$0.isRecording) {
            this$0.stopRecording();
            return;
        }
        this$0.isRecording = true;
        ((MaterialButton) this$0.findCachedView(R.id.btnAction)).setText("پایان فیلمبرداری");
        ViewUtils.show((AppCompatTextView) this$0.findCachedView(R.id.tvMessage));
        CameraFragment cameraFragment = this$0.controller;
        if (cameraFragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            cameraFragment = null;
        }
        cameraFragment.hideActionIcon();
        cameraFragment = this$0.controller;
        if (cameraFragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            cameraFragment = null;
        }
        File file = ((KycViewModel) this$0.viewModel$delegate.getValue()).getVideoFile();
        cameraFragment.getClass();
        Intrinsics.checkNotNullParameter(file, "file");
        // takeVideo returns at once; completion is observed in onCameraEvent, where Finished
        // carries the VideoResult.
        cameraFragment.getCameraView().takeVideo(file);
    }

    /**
     * With EventBus's default POSTING mode, this runs on the thread that posted the event. Any
     * event other than the two handled here is ignored.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onCameraEvent(CameraEvent event) {
        if (event instanceof CameraEvent.Finished) {
            com.otaliastudios.cameraview.VideoResult result = ((CameraEvent.Finished) event).result;
            MaterialButton btnAction = (MaterialButton) findCachedView(R.id.btnAction);
            Intrinsics.checkNotNullExpressionValue(btnAction, "btnAction");
            // Disabled before navigating, so a late press cannot start a second recording.
            ViewUtils.disable(btnAction);
            navigateToNext(this);
            return;
        }
        // RecordingStarted is a singleton, so equality with INSTANCE identifies it.
        if (Intrinsics.areEqual(event, CameraEvent.RecordingStarted.INSTANCE)) {
            scheduleRecordTimer();
        }
    }

    // Shows the record countdown one second after recording has started.
    public final void scheduleRecordTimer() {
        // Posted on the main looper through a shared handler, so stopRecording can remove a
        // pending start.
        recordTimerHandler.postDelayed(() -> startRecordTimer(this), 1000L);
    }

    /**
     * Runs on every onStart, reapplying the video settings and resetting the button's listener and
     * label.
     */
    public final void setupCamera() {
        CameraFragment cameraFragment = this.controller;
        if (cameraFragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            cameraFragment = null;
        }
        CameraView cameraView = cameraFragment.getCameraView();
        // Tolerance 0 accepts only exact 1:1 sizes within 240 in each direction. For example,
        // 240x240 passes, 480x480 fails the maximum and 320x240 fails the ratio. The preview
        // stream below uses the same selector.
        cameraView.setVideoSize(SizeSelectors.and(SizeSelectors.aspectRatio(AspectRatio.of(1, 1), 0), SizeSelectors.and(SizeSelectors.maxHeight(240), SizeSelectors.maxWidth(240))));
        cameraFragment = this.controller;
        if (cameraFragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            cameraFragment = null;
        }
        CameraView cameraView2 = cameraFragment.getCameraView();
        cameraView2.setPreviewStreamSize(SizeSelectors.and(SizeSelectors.aspectRatio(AspectRatio.of(1, 1), 0), SizeSelectors.and(SizeSelectors.maxHeight(240), SizeSelectors.maxWidth(240))));
        cameraFragment = this.controller;
        if (cameraFragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            cameraFragment = null;
        }
        CameraView cameraView3 = cameraFragment.getCameraView();
        // 1,000,000 bits per second, that is 1 Mbps.
        cameraView3.setVideoBitRate(1000000);
        cameraFragment = this.controller;
        if (cameraFragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            cameraFragment = null;
        }
        CameraView cameraView4 = cameraFragment.getCameraView();
        cameraView4.setPreview(Preview.GL_SURFACE);
        cameraFragment = this.controller;
        if (cameraFragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            cameraFragment = null;
        }
        CameraView cameraView5 = cameraFragment.getCameraView();
        cameraView5.setAudio(Audio.ON);
        CameraFragment cameraFragment2 = this.controller;
        if (cameraFragment2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            cameraFragment2 = null;
        }
        CameraView cameraView6 = cameraFragment2.getCameraView();
        cameraView6.setMode(Mode.VIDEO);
        // The child's action icon gets the video drawable but stays hidden, since recording starts
        // from btnAction.
        AppCompatImageView appCompatImageView = (AppCompatImageView) cameraFragment2._$_findCachedViewById(R.id.ivAction);
        appCompatImageView.setImageResource(R.drawable.bg_button_camera_video);
        cameraFragment2.hideActionIcon();
        notifyCancel();
        MaterialButton button = (MaterialButton) findCachedView(R.id.btnAction);
        // The listener is replaced on every start, so exactly one handler is bound.
        button.setOnClickListener(view -> onActionClick(this, view));
        button.setText("شروع فیلمبرداری");
    }

    /**
     * Runs one second after RecordingStarted from the handler post, revealing the countdown layout
     * before starting the ten-second timer.
     */
    public static final void startRecordTimer(VideoFragment this$0) {
        LinearLayout layoutRecordTimer = (LinearLayout) this$0.findCachedView(R.id.layoutRecordTimer);
        Intrinsics.checkNotNullExpressionValue(layoutRecordTimer, "layoutRecordTimer");
        ViewUtils.show(layoutRecordTimer);
        this$0.recordTimer.start();
    }

    /**
     * Called by the button, by the timer's onFinish and on stop; each path cancels the timer and
     * clears isRecording.
     */
    public final void stopRecording() {
        CameraFragment cameraFragment = this.controller;
        if (cameraFragment == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controller");
            cameraFragment = null;
        }
        CameraView cameraView = cameraFragment.getCameraView();
        // Stops the camera first; the flag and timers are cleared even if no countdown was
        // running.
        cameraView.stopVideo();
        this.isRecording = false;
        recordTimer.cancel();
        // A null token removes everything on this handler, which only ever carries the delayed
        // startRecordTimer post.
        recordTimerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public final NavController getNavController() {
        return FragmentKt.findNavController(this);
    }

    /**
     * Returns the cached view for an id, or finds it in the current root view and caches it. When
     * there is no root or no match, it returns null without caching, so a later call retries.
     */
    public final View findCachedView(int i) {
        View findViewById;
        LinkedHashMap linkedHashMap = this.viewCache;
        View view = (View) linkedHashMap.get(Integer.valueOf(i));
        if (view == null) {
            View view2 = getView();
            if (view2 == null || (findViewById = view2.findViewById(i)) == null) {
                view = null;
            } else {
                linkedHashMap.put(Integer.valueOf(i), findViewById);
                view = findViewById;
            }
        }
        return view;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // With no saved state, a new child is always added. After recreation, the fragment manager
        // has restored the child, so it is reused rather than added twice, and is created only if
        // the lookup fails.
        CameraFragment cameraFragment = bundle == null ? null : (CameraFragment) getChildFragmentManager().findFragmentById(R.id.cameraContainer);
        if (cameraFragment == null) {
            cameraFragment = new CameraFragment();
            getChildFragmentManager().beginTransaction().add(R.id.cameraContainer, cameraFragment).commit();
        }
        this.controller = cameraFragment;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The view hierarchy is gone, so cached references must not survive into the next
        // onCreateView.
        clearViewCache();
    }

    @Override
    public final void onStart() {
        super.onStart();
        ((org.greenrobot.eventbus.EventBus) this.eventBus$delegate.getValue()).register(this);
        setupCamera();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the foreground ends an active recording, which also cancels the countdown and
        // any pending post.
        if (this.isRecording) {
            stopRecording();
        }
        ((org.greenrobot.eventbus.EventBus) this.eventBus$delegate.getValue()).unregister(this);
    }

    public VideoFragment() {
        super(R.layout.fragment_video);
        // Synchronized lazy, so the Koin lookup happens once even if first read from several
        // threads.
        this.eventBus$delegate = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new CameraViewModelInitializer(this));
        ActivityProvider activityProvider = new ActivityProvider(this);
        this.viewModel$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, new KycViewModelInitializer(this, activityProvider));
        // 10,000 ms total with 1,000 ms ticks; onTick fires at start and then about every second.
        this.recordTimer = new CountDownTimer(10000L, 1000L) {
            // Post-decremented per tick, so successive ticks show 10, 9, 8 and so on.
            public int remainingSeconds = 10;

            @Override
            public final void onFinish() {
                // Hides the countdown before stopping. A manual stop through the button leaves
                // this layout as it is.
                LinearLayout layoutRecordTimer = (LinearLayout) VideoFragment.this.findCachedView(R.id.layoutRecordTimer);
                Intrinsics.checkNotNullExpressionValue(layoutRecordTimer, "layoutRecordTimer");
                ViewUtils.hide(layoutRecordTimer);
                VideoFragment.this.stopRecording();
            }

            @Override
            public final void onTick(long millisUntilFinished) {
                TextView timerView = (AppCompatTextView) VideoFragment.this.findCachedView(R.id.tvRecordTimer);
                // The view may already be gone when a tick arrives, so a null lookup just skips
                // the update.
                if (timerView != null) {
                    timerView.setText(String.valueOf(remainingSeconds--));
                }
            }
        };
    }
}
