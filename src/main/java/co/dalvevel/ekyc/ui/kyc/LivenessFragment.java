/*
 * Runs a face liveness challenge and then records a video of the user reading a phrase. Camera
 * frames pass through processFrame to an ML Kit detector. The first face found goes to a
 * FaceProcessor and an OverlayState built on the EventBus this fragment subscribes to. The
 * rotation and expression handlers compare bus events with the ChallengeState's current command
 * and call completeStep. completeStep marks the result, counts failures, and either advances after
 * a countdown or resets the session on the second failure. When every command is done,
 * prepareCapture shows the recording prompt. onStart and onStop set up and tear down the bus,
 * detector, camera and timers.
 */
package co.dalvevel.ekyc.ui.kyc;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spanned;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.text.HtmlCompat;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import co.dalvevel.ekyc.R;
import co.dalvevel.ekyc.persistence.entities.Process;
import co.dalvevel.ekyc.ui.kyc.camera.CameraFragment;

import com.google.android.material.button.MaterialButton;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import kotlin.text.StringsKt;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.controls.VideoCodec;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import co.dalvevel.ekyc.event.CameraEvent;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Intrinsics;
import co.dalvevel.ekyc.liveness.ChallengeState;
import co.dalvevel.ekyc.liveness.CommandType;
import co.dalvevel.ekyc.liveness.FaceBoundEvent;
import co.dalvevel.ekyc.liveness.FaceEvent;
import co.dalvevel.ekyc.liveness.FaceExpressionEvent;
import co.dalvevel.ekyc.liveness.FaceProcessingBlock;
import co.dalvevel.ekyc.liveness.FaceProcessor;
import co.dalvevel.ekyc.liveness.FaceRotationEvent;
import co.dalvevel.ekyc.liveness.LivenessCommand;
import co.dalvevel.ekyc.liveness.OverlayState;
import co.dalvevel.ekyc.liveness.RetryCounter;
import co.dalvevel.ekyc.storage.ImageStorage;
import co.dalvevel.ekyc.util.IntentHelper;
import util.ViewUtils;
import co.dalvevel.ekyc.viewmodel.KycViewModel;
import co.dalvevel.ekyc.viewmodel.ProcessFrameBlock;
import co.dalvevel.ekyc.viewmodel.RecordTimer;
import co.dalvevel.ekyc.viewmodel.UpdatePhraseBlock;

public final class LivenessFragment extends KYCFragment {
    /**
     * Created from Koin on first use, under a lock. FaceProcessor and OverlayState are given this
     * same instance, and this fragment registers on it in onStart.
     */
    public final Lazy eventBus$delegate = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new EventBusInjector(this));
    /**
     * Built on first access without locking (mode NONE), through ViewModelProvider2, with the
     * store owner supplied by ActivityProvider.
     */
    public final Lazy viewModel$delegate;
    public final Lazy faceProcessor$delegate;
    public final Lazy overlayState$delegate;
    public final Lazy challengeState$delegate;
    /**
     * Caches views by id for findChildView. It is cleared in onDestroyView so that views from a
     * destroyed hierarchy are not handed back.
     */
    public LinkedHashMap viewCache$0;
    /**
     * Set once every challenge command is done. While it is set, a camera Opened event does not
     * restart the countdown. resetSession clears it.
     */
    public boolean sequenceComplete;
    /**
     * Limits the camera fragment's capturePending request to once per session, whether the first
     * smile or ChallengeState.shouldCapture at the end of a countdown triggers it. resetSession
     * clears it.
     */
    public boolean expressionDetected;
    /**
     * Decides what the record button does: false starts a video, true stops it. stopRecording and
     * onStop clear it.
     */
    public boolean recording;
    /**
     * The countdown shown before each command. It is kept so that onStop can cancel it.
     */
    public CountDownTimer recordingCountdown;
    /**
     * Counts failures in the current session; the second failure resets the session. Successes do
     * not lower it.
     */
    public final RetryCounter retries;
    public RecordTimer recordTimer;
    public CameraFragment controller;
    public final FaceDetectorOptions visionOptions;
    public FaceDetector faceDetector;
    /**
     * One-shot flag. The first failure that carries an event clears it, and if that event is a
     * rotation, two extra rotation commands are appended. resetSession sets it again.
     */
    public boolean commandsPending;
    /**
     * Alternates penalties for wrong-direction rotations. While set, a wrong direction fails the
     * step and clears the flag. While clear, the next wrong direction only sets it again. For
     * example, three wrong events in a row would fail, be ignored, then fail. A matching direction
     * always sets it.
     */
    public boolean rotationArmed;
    /**
     * Per-step deadline, started when a command is revealed and cancelled by resetPrompts and
     * onStop.
     */
    public ActionTimeoutTimer actionTimer;
    /**
     * Held in one field so that the remove in setupCamera matches the instance added by an earlier
     * onStart. A new method reference each time would be a different object, and processors would
     * accumulate.
     */
    private final FrameProcessor frameProcessor = this::processFrame;

    public LivenessFragment() {
        super(R.layout.fragment_liveness);
        this.viewCache$0 = new LinkedHashMap();

        final ActivityProvider activityProvider = new ActivityProvider(this);
        this.viewModel$delegate = LazyKt.lazy(LazyThreadSafetyMode.NONE, new ViewModelProvider2(this, activityProvider));

        this.faceProcessor$delegate = LazyKt.lazy(() -> new FaceProcessor(getEventBus()));
        this.overlayState$delegate = LazyKt.lazy(() -> new OverlayState(getEventBus()));
        this.challengeState$delegate = LazyKt.lazy(LivenessStateFactory.INSTANCE);
        this.retries = new RetryCounter();

        // ML Kit options: fast performance mode, all landmarks and all classifications, which
        // supply the smile and eye-open probabilities. Tracking keeps face ids across frames.
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(1)
                .setLandmarkMode(2)
                .setClassificationMode(2)
                .enableTracking()
                .build();
        this.visionOptions = options;

        // onStart replaces this client with a new one from visionOptions each time, since onStop
        // closes the current detector.
        FaceDetector detector = FaceDetection.getClient(options);

        this.faceDetector = detector;
        this.commandsPending = true;
        this.rotationArmed = true;
        this.actionTimer = new ActionTimeoutTimer(this);
    }

    public final org.greenrobot.eventbus.EventBus getEventBus() {
        return (org.greenrobot.eventbus.EventBus) eventBus$delegate.getValue();
    }

    public final ChallengeState getChallengeState() {
        return (ChallengeState) challengeState$delegate.getValue();
    }

    public final KycViewModel getViewModel() {
        return (KycViewModel) viewModel$delegate.getValue();
    }

    public final FaceProcessor getFaceProcessor() {
        return (FaceProcessor) faceProcessor$delegate.getValue();
    }

    public final OverlayState getOverlayState() {
        return (OverlayState) overlayState$delegate.getValue();
    }

    /**
     * Looks a view up once and caches it by id. It returns null when the fragment has no view yet
     * or the id is absent. Null results are not cached, so a later call tries again.
     */
    public final View findChildView(int id) {
        View view = (View) this.viewCache$0.get(id);
        if (view == null) {
            View rootView = this.getView();
            if (rootView != null) {
                view = rootView.findViewById(id);
            } else {
                view = null;
            }

            if (view != null) {
                this.viewCache$0.put(id, view);
                return view;
            } else {
                return null;
            }
        } else {
            return view;
        }
    }

    @Override
    public final void clearViewCache() {
        viewCache$0.clear();
    }

    @Override
    public final NavController getNavController() {
        return FragmentKt.findNavController(this);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cleared after the hierarchy is destroyed so that a new view hierarchy is looked up
        // afresh.
        viewCache$0.clear();
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the fragment is recreated, the child manager already holds the restored
        // CameraFragment. It is reused instead of adding a second one to the container.
        CameraFragment fragment = (CameraFragment) getChildFragmentManager().findFragmentById(R.id.cameraContainer);

        if (fragment == null) {
            fragment = new CameraFragment();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.cameraContainer, fragment)
                    .commit();
        }

        this.controller = fragment;
    }

    /**
     * Runs on every onStart. It limits frames given to processFrame to 480x640, registers the
     * frame processor exactly once, and picks a square video and preview size. It then switches to
     * video mode with the action icon hidden, opens the camera and shows it.
     */
    public final void setupCamera() {
        CameraFragment cameraFragment = this.controller;

        final CameraView cameraView = cameraFragment.getCameraView();
        cameraView.setFrameProcessingMaxHeight(640);
        cameraView.setFrameProcessingMaxWidth(480);

        // Removing before adding means repeated onStart calls leave a single registration.
        cameraView.removeFrameProcessor(frameProcessor);
        cameraView.addFrameProcessor(frameProcessor);

        // Zero tolerance lets only exact 1:1 sizes through. Combined with a height of 400 to 600
        // pixels, a 480x480 size passes and 640x480 does not.
        SizeSelector aspectRatio = SizeSelectors.aspectRatio(AspectRatio.of(1, 1), 0.0f);

        SizeSelector sizeRatio = SizeSelectors.and(SizeSelectors.minHeight(400), SizeSelectors.maxHeight(600));

        SizeSelector ratio = SizeSelectors.and(aspectRatio, sizeRatio);

        cameraView.setVideoSize(ratio);
        cameraView.setPreviewStreamSize(ratio);
        cameraView.setPreview(Preview.GL_SURFACE);

        cameraFragment = this.controller;

        cameraFragment.getCameraView().setMode(Mode.VIDEO);

        ((AppCompatImageView) cameraFragment._$_findCachedViewById(R.id.ivAction)).setImageResource(R.drawable.bg_button_camera_video);

        cameraFragment = this.controller;

        cameraFragment.hideActionIcon();

        cameraFragment = this.controller;

        cameraFragment.getCameraView().open();

        CameraView camera = cameraFragment.getCameraView();
        ViewUtils.show(camera);
    }

    /**
     * Runs after the last command. Video settings are applied on the next view pass, and 1.5
     * seconds later the recording prompt replaces the challenge UI.
     */
    public final void prepareCapture() {
        this.requireView().post(() -> configureVideoMode(this));
        this.requireView().postDelayed(() -> showStartPrompt(this), 1500L);
    }

    /**
     * Builds the recording prompt from the video_captcha format string with four arguments: the
     * hint text, the user's name, an empty string and the session phrase. The phrase falls back to
     * empty when there is no process or no phrase. It then hides the action icon, shows the
     * message and turns btnReset into the record button.
     */
    public static final void showStartPrompt(LivenessFragment fragment) {
        AppCompatTextView messageView = (AppCompatTextView) fragment.findChildView(R.id.tvMessage);
        int captchaRes = R.string.video_captcha;
        Object[] args = new Object[4];

        args[0] = fragment.getString(R.string.video_captcha_hint);
        args[1] = fragment.getViewModel().userInfo.getName();

        Process process = fragment.getViewModel().session.process;
        String phrase = "";
        if (process != null) {
            String currentPhrase = process.getPhrase();
            if (currentPhrase != null) {
                phrase = currentPhrase;
            }

        }
        args[2] = "";

        args[3] = phrase;

        // Flag 63 is HtmlCompat.FROM_HTML_MODE_COMPACT, so the formatted string is parsed as HTML.
        Spanned text = HtmlCompat.fromHtml(fragment.getString(captchaRes, args), 63);

        messageView.setText(text);
        AppCompatImageView actionView = (AppCompatImageView) fragment.findChildView(R.id.ivAction);
        ViewUtils.hide(actionView);
        messageView = (AppCompatTextView) fragment.findChildView(R.id.tvMessage);
        ViewUtils.show(messageView);
        MaterialButton button = (MaterialButton) fragment.findChildView(R.id.btnReset);
        button.setText((CharSequence) fragment.getString(R.string.start_recording));
        // This replaces the onStartClicked listener until setupResetButton runs again on the next
        // onStart.
        button.setOnClickListener(view -> onRecordButtonClick(fragment, view));
        // 0 is View.VISIBLE.
        button.setVisibility(0);
    }

    /**
     * Toggles on the recording flag. The first click marks recording, hides the button and
     * relabels it "stop", then starts a video into the view model's file. A click while recording
     * calls stopRecording.
     */
    public static final void onRecordButtonClick(LivenessFragment fragment, View view) {
        if (!fragment.recording) {
            fragment.recording = true;
            int btnReset = R.id.btnReset;
            // Visibility 4 is INVISIBLE, which keeps the button's layout space. Both lookups are
            // null-checked because findChildView returns null once the view is gone.
            View button = (MaterialButton) fragment.findChildView(btnReset);
            if (button != null) {
                button.setVisibility(4);
            }
            TextView label = (MaterialButton) fragment.findChildView(btnReset);
            if (label != null) {
                label.setText(fragment.getString(R.string.stop_recording));
            }
            CameraFragment cameraFragment = fragment.controller;
            File file = fragment.getViewModel().getVideoFile();
            cameraFragment.getCameraView().takeVideo(file);
        } else {
            fragment.stopRecording();
        }
    }

    /**
     * Applied through prepareCapture after the challenge: audio on, the device's default codec,
     * and 1.5 Mbps, overriding the 750 kbps that resetSession sets.
     */
    public static final void configureVideoMode(LivenessFragment fragment) {
        CameraFragment cameraFragment = fragment.controller;

        CameraView cameraView = cameraFragment.getCameraView();

        cameraView.setMode(Mode.VIDEO);
        cameraView.setAudio(Audio.ON);
        cameraView.setVideoCodec(VideoCodec.DEVICE_DEFAULT);
        cameraView.setVideoBitRate(1500000);
    }

    /**
     * Hides the action icon and message, shows the timer, and starts a RecordingCountdownTimer
     * over the current command's duration. The command itself is revealed in the timer's onFinish.
     * The timer is stored so that onStop can cancel it.
     */
    public final void startCountdown() {
        long duration = this.getChallengeState().getCurrentCommand().duration;
        AppCompatImageView actionView = (AppCompatImageView) this.findChildView(R.id.ivAction);
        ViewUtils.hide(actionView);
        AppCompatTextView textView = (AppCompatTextView) this.findChildView(R.id.tvMessage);
        ViewUtils.hide(textView);
        textView = (AppCompatTextView) this.findChildView(R.id.tvTimer);
        ViewUtils.show(textView);
        // Integer division splits the duration into thirds for a 3-2-1 display. 3000 ms gives 1000
        // ms ticks; 2000 ms gives 666 ms ticks.
        long interval = duration / (long) 3;
        this.recordingCountdown = (new RecordingCountdownTimer(duration, this, interval).start());
    }

    /**
     * Prepares btnReset, which stays hidden until completeStep shows it after a session reset, so
     * that a click starts the current command's countdown again.
     */
    public final void setupResetButton() {
        MaterialButton button = (MaterialButton) this.findChildView(R.id.btnReset);
        ViewUtils.hide(button);
        MaterialButton view = (MaterialButton) this.findChildView(R.id.btnReset);
        view.setOnClickListener(clicked -> onStartClicked(this, clicked));
        this.notifyCancel();
    }

    /**
     * Hides the clicked button while keeping its space, then restarts the countdown for whatever
     * command ChallengeState now holds.
     */
    public static final void onStartClicked(LivenessFragment fragment, View view) {
        view.setVisibility(4);
        fragment.startCountdown();
    }

    /**
     * Called from the detector's success listener. Only the first face in the list is used, and an
     * empty list does nothing. The face reaches FaceProcessor only while its enabled flag is on:
     * RecordingCountdownTimer.onFinish sets it and resetPrompts clears it. OverlayState is updated
     * for every detected face.
     */
    public static final void onFacesDetected(LivenessFragment fragment, List faces) {
        boolean empty = faces.isEmpty();

        if (!empty) {
            Face face = (Face) faces.get(0);

            FaceProcessor processor = fragment.getFaceProcessor();
            FaceProcessingBlock callback = new FaceProcessingBlock(processor, face);

            if (processor.enabled) {
                callback.invoke();
            }

            OverlayState overlay = fragment.getOverlayState();
            overlay.update(face);
        }
    }

    /**
     * Opened starts the current command's countdown unless the challenge is already complete.
     * Frame hands the bitmap to the view model through ProcessFrameBlock. Finished re-enables the
     * button and moves to the next screen. RecordingStarted starts the on-screen record timer.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onCameraEvent(CameraEvent event) {
        if (Intrinsics.areEqual(event, CameraEvent.Opened.INSTANCE)) {
            if (!this.sequenceComplete) {
                this.resetPrompts();
                this.startCountdown();
            }
        } else if (event instanceof CameraEvent.Frame) {
            KycViewModel viewModel = this.getViewModel();
            Bitmap bitmap = ((CameraEvent.Frame) event).bitmap;
            IntentHelper.launch(viewModel, new ProcessFrameBlock(viewModel, bitmap, null));
        } else if (event instanceof CameraEvent.Finished) {
            VideoResult result = ((CameraEvent.Finished) event).result;
            MaterialButton view = (MaterialButton) this.findChildView(R.id.btnReset);
            ViewUtils.enable(view);
            this.navigateToNext(this);
        } else if (Intrinsics.areEqual(event, CameraEvent.RecordingStarted.INSTANCE)) {
            this.restartCapture();
        }
    }

    /**
     * Creates a new RecordTimer for each recording, then shows and starts it one second later. The
     * delayed step is skipped when the fragment has no view.
     */
    public final void restartCapture() {
        this.recordTimer = new RecordTimer(this);
        View view = this.getView();
        if (view != null) {
            view.postDelayed(() -> revealRecordTimer(this), 1000L);
        }
    }

    /**
     * The timer is read when the posted action runs. If onStop has cleared it in the meantime,
     * nothing starts.
     */
    public static final void revealRecordTimer(LivenessFragment fragment) {
        View view = (LinearLayout) fragment.findChildView(R.id.layoutRecordTimer);
        if (view != null) {
            view.setVisibility(0);
        }
        CountDownTimer timer = fragment.recordTimer;
        if (timer != null) {
            timer.start();
        }
    }

    /**
     * Stops the video and closes the camera, then clears the flag so that the next click starts a
     * new recording.
     */
    public final void stopRecording() {
        CameraFragment cameraFragment = this.controller;
        cameraFragment.getCameraView().stopVideo();
        cameraFragment = this.controller;
        cameraFragment.closeCamera();
        this.recording = false;
    }

    @org.greenrobot.eventbus.Subscribe
    public final void onFaceBoundEvent(FaceBoundEvent event) {
        if (!Intrinsics.areEqual(event, FaceBoundEvent.NotFound.INSTANCE)
                && !Intrinsics.areEqual(event, FaceBoundEvent.Inside.INSTANCE)) {
            Intrinsics.areEqual(event, FaceBoundEvent.Outside.INSTANCE);
        }
    }

    /**
     * Reverses onStart. Unregistering first stops bus delivery while the rest is torn down. The
     * processor and overlay are disabled, the countdown, action timer and record timer are
     * cancelled, and the camera and detector are closed. recordTimer is dropped so that
     * revealRecordTimer finds nothing.
     */
    @Override
    public final void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus eventBus = this.getEventBus();
        eventBus.unregister(this);
        OverlayState overlay = this.getOverlayState();
        overlay.enabled = false;
        FaceProcessor processor = this.getFaceProcessor();
        processor.enabled = false;

        if (this.recordingCountdown != null) {

            CountDownTimer countdown = this.recordingCountdown;
            countdown.cancel();

        }

        actionTimer.cancel();

        CameraFragment cameraFragment = this.controller;

        cameraFragment.closeCamera();
        faceDetector.close();

        if (recordTimer != null) {
            CountDownTimer timer = recordTimer;
            timer.cancel();
            recordTimer = null;
        }

        recording = false;
    }

    /**
     * Compares a rotation event with the current command. Events of other FaceRotationEvent kinds
     * leave matches null and change nothing. A matching direction completes the step with the
     * event's own valid flag, so a correct but invalid rotation still fails. Wrong directions go
     * through the rotationArmed alternation.
     */
    @org.greenrobot.eventbus.Subscribe
    public final void onFaceRotationEvent(FaceRotationEvent event) {
        Boolean matches;
        if (event instanceof FaceRotationEvent.Up) {
            matches = getChallengeState().getCurrentCommand().type == CommandType.ROTATE_UP;
        } else if (event instanceof FaceRotationEvent.Down) {
            matches = getChallengeState().getCurrentCommand().type == CommandType.ROTATE_DOWN;
        } else if (event instanceof FaceRotationEvent.Left) {
            matches = getChallengeState().getCurrentCommand().type == CommandType.ROTATE_LEFT;
        } else if (event instanceof FaceRotationEvent.Right) {
            matches = getChallengeState().getCurrentCommand().type == CommandType.ROTATE_RIGHT;
        } else {
            matches = null;
        }

        if (matches != null) {
            if (matches) {
                this.completeStep(event.valid, event);
                this.rotationArmed = true;
            } else if (this.rotationArmed) {
                this.completeStep(false, event);
                this.rotationArmed = false;
            } else {
                this.rotationArmed = true;
            }
        }

        StringBuilder builder = new StringBuilder();
        if (event instanceof FaceRotationEvent.Up) {
            builder.append("Rotate Up - ");
            builder.append(event.valid);
        } else if (event instanceof FaceRotationEvent.Down) {
            builder.append("Rotate Down - ");
            builder.append(event.valid);
        } else if (event instanceof FaceRotationEvent.Left) {
            builder.append("Rotate Left - ");
            builder.append(event.valid);
        } else if (event instanceof FaceRotationEvent.Right) {
            builder.append("Rotate Right - ");
            builder.append(event.valid);
        }

    }

    /**
     * A matching smile or eyes-closed event completes the step successfully. A mismatched
     * expression never fails a step, unlike a wrong rotation.
     */
    @org.greenrobot.eventbus.Subscribe
    public final void onFaceExpressionEvent(FaceExpressionEvent event) {
        boolean matches;
        if (event instanceof FaceExpressionEvent.Smile) {
            matches = this.getChallengeState().getCurrentCommand().type == CommandType.SMILE;
        } else if (event instanceof FaceExpressionEvent.EyesClosed) {
            matches = this.getChallengeState().getCurrentCommand().type == CommandType.EYES_CLOSE;
        } else {
            matches = false;
        }

        if (matches) {
            this.completeStep(true, event);
        }

        // The first smile of a session, matching or not, also sets capturePending on the camera
        // fragment. expressionDetected limits this to once per session.
        if (event instanceof FaceExpressionEvent.Smile) {

            if (!this.expressionDetected) {
                this.expressionDetected = true;

                CameraFragment cameraFragment = this.controller;

                cameraFragment.capturePending = true;
            }
        } else {
            if (!(event instanceof FaceExpressionEvent.Neutral)) {
                if (event instanceof FaceExpressionEvent.EyesClosed) {
                }

            }
        }
    }

    /**
     * The bus is registered before setupCamera opens the camera, so camera events reach
     * onCameraEvent. A new detector is built before frames start, replacing the one onStop closed.
     * resetSession then prepares the phrase and the challenge.
     */
    @Override
    public final void onStart() {
        super.onStart();
        org.greenrobot.eventbus.EventBus eventBus = this.getEventBus();
        eventBus.register(this);
        FaceDetector detector = FaceDetection.getClient(visionOptions);
        this.faceDetector = detector;
        this.setupCamera();
        this.setupResetButton();
        this.resetSession();
    }

    /**
     * Starts a clean attempt. It lowers the bitrate to 750 kbps, deletes the two stored images of
     * any earlier attempt and clears their cached copies, and makes sure a phrase exists. It then
     * resets prompts, challenge state, the retry count and all flags to their starting values.
     */
    public final void resetSession() {

        CameraFragment cameraFragment = this.controller;

        cameraFragment.getCameraView().setVideoBitRate(750000);

        KycViewModel viewModel = getViewModel();
        ImageStorage storage = viewModel.getImageStorage();
        String processId = viewModel.getProcessId();
        kotlin.Pair<File, File> files = storage.getFiles(processId);
        File file = files.getFirst();
        // Either file may be null; each one is deleted only if present.
        if (file != null) {
            file.delete();
        }

        file = files.getSecond();
        if (file != null) {
            file.delete();
        }

        storage.cachedFirst = null;

        storage.cachedSecond = null;

        KycViewModel vModel = getViewModel();
        Process process = vModel
                .session
                .process;
        String currentPhrase = null;
        if (process != null) currentPhrase = process.getPhrase();

        boolean phraseMissing;
        if (currentPhrase != null && !StringsKt.isBlank(currentPhrase)) {
            phraseMissing = false;
        } else {
            phraseMissing = true;
        }

        // A null or blank phrase is replaced. With no process, setPhrase is skipped but
        // UpdatePhraseBlock is still launched.
        if (phraseMissing) {
            String[] phrases = vModel.context.getResources().getStringArray(R.array.video_captcha_phrases);
            String captcha = "";
            int count = 0;

            // Collect three random phrases that are not yet part of the captcha.
            while (count < 3) {
                // contains is a substring test on the joined string, so a phrase contained in one
                // already picked is also rejected. The array needs three entries that pass this
                // test, or the loop does not end. Picks "a", "b", "c" give " a b c", with a
                // leading space.
                String p = phrases[kotlin.random.Random.Default.nextInt(phrases.length)];
                if (!StringsKt.contains(captcha, p, false)) {
                    captcha = captcha + ' ' + p;
                    ++count;
                }
            }

            Process current = vModel.session.process;
            if (current != null) {
                current.setPhrase(captcha);
            }

            IntentHelper.launch(vModel, new UpdatePhraseBlock(vModel, null));
        }
        resetPrompts();
        this.getChallengeState().reset();
        this.retries.count = 0;
        this.commandsPending = true;
        this.rotationArmed = true;
        this.sequenceComplete = false;
        this.expressionDetected = false;
        // A fresh RecordTimer for each session; restartCapture makes another one when recording
        // starts.
        this.recordTimer = new RecordTimer(this);
    }

    /**
     * Runs between steps. Cancelling the action timer and disabling the overlay and face processor
     * stop a finished step from being judged again. Arrows, message and timer are hidden, and the
     * action icon is shown for the done or clear mark.
     */
    public final void resetPrompts() {
        this.actionTimer.cancel();
        this.getOverlayState().enabled = false;
        this.getFaceProcessor().enabled = false;
        this.hideDirectionArrows();
        AppCompatTextView textView = (AppCompatTextView) this.findChildView(R.id.tvMessage);
        ViewUtils.hide((View) textView);
        textView = (AppCompatTextView) this.findChildView(R.id.tvTimer);
        ViewUtils.hide((View) textView);
        AppCompatImageView actionView = (AppCompatImageView) this.findChildView(R.id.ivAction);
        ViewUtils.show((View) actionView);
    }

    /**
     * Hides all four direction arrows; RecordingCountdownTimer shows one again for the next
     * rotation command.
     */
    public final void hideDirectionArrows() {
        AppCompatImageView[] arrows = new AppCompatImageView[4];

        int id = R.id.ivDirectionBottom;
        arrows[0] = (AppCompatImageView) this.findChildView(id);

        id = R.id.ivDirectionLeft;
        arrows[1] = (AppCompatImageView) this.findChildView(id);

        id = R.id.ivDirectionRight;
        arrows[2] = (AppCompatImageView) this.findChildView(id);

        id = R.id.ivDirectionTop;
        arrows[3] = (AppCompatImageView) this.findChildView(id);

        int index = 0;
        while (true) {
            if (index >= 4) {
                return;
            } else {
                ViewUtils.hide((View) arrows[index]);
                ++index;
            }
        }
    }

    /**
     * Moves ChallengeState to the next command. When the incremented index equals the list size
     * (for example 3 with three commands), the state is marked finished and recording is prepared.
     * Otherwise activeCommand is updated and the next countdown starts 1.5 seconds later.
     */
    public final void advanceCommand() {
        ChallengeState challengeState = this.getChallengeState();
        ++challengeState.activeIndex;
        ArrayList<LivenessCommand> commands = challengeState.commands;

        if (commands.size() == challengeState.activeIndex) {
            challengeState.finished = true;
        } else {
            ArrayList<LivenessCommand> allCommands = challengeState.commands;

            LivenessCommand command = allCommands.get(challengeState.activeIndex);
            challengeState.activeCommand = command;
        }

        if (this.getChallengeState().finished) {
            this.sequenceComplete = true;
            this.prepareCapture();
        } else {
            // The no-argument Handler binds to the calling thread's Looper, so that thread must
            // have one.
            Handler handler = new Handler();
            handler.postDelayed(() -> showNextCommand(this), 1500L);
        }
    }

    public static final void showNextCommand(LivenessFragment fragment) {
        fragment.startCountdown();
    }

    /**
     * Closes the current step. resetPrompts runs first and stops the timer and face processing,
     * then the action icon shows done or clear. Each failure adds to retries. On the second
     * failure the session resets and btnReset appears; otherwise the challenge moves on.
     */
    public final void completeStep(boolean success, FaceEvent command) {
        int icon;
        this.resetPrompts();
        AppCompatImageView actionView = (AppCompatImageView) this.findChildView(R.id.ivAction);
        if (success) {
            icon = R.drawable.ic_done;
        } else {
            icon = R.drawable.ic_clear;
        }

        actionView.setImageResource(icon);

        // Only the first failure that carries an event, while commandsPending is set, can extend
        // the challenge. Timeouts pass null and leave the flag set.
        if (!success && this.commandsPending) {

            if (command != null) {
                this.commandsPending = false;
                if (command instanceof FaceRotationEvent) {
                    ChallengeState challengeState = this.getChallengeState();
                    // Shuffling both lists and taking the first two of each pairs random
                    // directions with random durations. For example, directions starting LEFT, UP
                    // and times starting 3000, 2000 append LEFT for 3000 ms and UP for 2000 ms.
                    // Each list needs at least two entries.
                    Collections.shuffle((List) challengeState.times);
                    Collections.shuffle((List) challengeState.directionTypes);

                    int i = 0;
                    while (i < 2) {
                        ArrayList<LivenessCommand> commands = challengeState.commands;

                        CommandType direction = (CommandType) challengeState.directionTypes.get(i);
                        long duration = ((Number) challengeState.times.get(i)).longValue();

                        commands.add(new LivenessCommand(direction, duration));

                        ++i;
                    }
                }
            }
        }

        if (!success) {
            RetryCounter counter = this.retries;
            ++counter.count;
        }

        boolean retryLimitReached;
        // Only resetSession clears retries, so any two failures in one session force a reset, for
        // example a timeout on step one and a wrong turn on step four.
        if (this.retries.count >= 2) {
            retryLimitReached = true;
        } else {
            retryLimitReached = false;
        }

        if (retryLimitReached) {
            // After the reset, the challenge resumes only when btnReset is clicked or the camera
            // reports Opened again.
            this.resetSession();
            MaterialButton resetButton = (MaterialButton) this.findChildView(R.id.btnReset);
            ViewUtils.show((View) resetButton);
        } else {
            this.advanceCommand();
        }
    }

    /**
     * Wraps the raw frame bytes for ML Kit. Format 17 is NV21, the frame's own width and height
     * are passed, and rotation is fixed at 270 degrees. getData is cast to byte[], so frames must
     * carry byte arrays. Detection runs asynchronously, and only successful results reach
     * onFacesDetected.
     */
    public final void processFrame(Frame frame) {
        int format = 17;
        int height = frame.getSize().getHeight();
        int width = frame.getSize().getWidth();

        InputImage image = InputImage.fromByteBuffer(ByteBuffer.wrap((byte[]) frame.getData()), width, height, 270, format);

        if (image == null) {
            return;
        }

        this.faceDetector.process(image).addOnSuccessListener(faces -> onFacesDetected(this, faces));
    }
}
