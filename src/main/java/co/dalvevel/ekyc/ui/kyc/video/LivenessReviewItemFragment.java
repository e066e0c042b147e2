/*
 * Plays the captured liveness video that the activity-scoped KycViewModel holds. onViewCreated
 * binds the layout and calls loadVideo. When the view model has a file, loadVideo points the
 * VideoView at it, starts playback once the player is prepared, and makes taps toggle pause and
 * play. Playback errors reach onError, which shows a confirmation dialog that offers RetryAction
 * or DismissAction. With no file, no listeners are attached and the VideoView keeps its layout
 * state.
 */
package co.dalvevel.ekyc.ui.kyc.video;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import co.dalvevel.ekyc.R;

import co.dalvevel.ekyc.databinding.LivenessReviewBinding;

import co.dalvevel.ekyc.ui.shared.dialog.ConfirmationDialogBuilder;
import co.dalvevel.ekyc.ui.shared.dialog.DialogHelper;
import co.dalvevel.ekyc.ui.shared.dialog.DismissAction;

import java.io.File;
import java.util.LinkedHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import co.dalvevel.ekyc.viewmodel.KycViewModel;

/**
 * Plays the previously captured video on a [VideoView].
 */
public final class LivenessReviewItemFragment extends Fragment implements MediaPlayer.OnErrorListener {
    /**
     * NONE mode does no locking, so the value must be read from one thread. The resolver uses the
     * activity's ViewModelStore, so this fragment shares its KycViewModel with anything else that
     * resolves it from that store.
     */
    public final Lazy viewModelLazy = LazyKt.lazy(
            LazyThreadSafetyMode.NONE,
            new LivenessViewModelResolver(this, new LivenessActivityResolver(this))
    );
    public LivenessReviewBinding binding;
    /**
     * Set by each loadVideo; null when the view model had no file.
     */
    public File videoFile;
    public LinkedHashMap _$_findViewCache = new LinkedHashMap<>();

    public LivenessReviewItemFragment() {
        super(R.layout.fragment_liveness_review_item);
    }

    public final void loadVideo() {
        this.videoFile = ((KycViewModel) this.viewModelLazy.getValue()).getVideoFile();
        File file = this.videoFile;
        if (file != null) {
            final LivenessReviewBinding binding = this.binding;
            // binding is assigned in onViewCreated just before loadVideo, so this throws only if
            // loadVideo runs before that.
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
            }
            binding.videoView.setOnErrorListener(this);
            binding.videoView.setVideoPath(file.getAbsolutePath());
            // Preparation finishes asynchronously, so registering this listener after setVideoPath
            // still catches it.
            binding.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer it) {
                    startOnPrepared(it);
                }
            });
            VideoView videoView = binding.videoView;
            // 0 is View.VISIBLE.
            videoView.setVisibility(0);
            binding.videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    togglePlayback(binding.videoView, view);
                }
            });
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        LivenessReviewBinding bind = LivenessReviewBinding.bind(view);
        this.binding = bind;
        loadVideo();
    }

    /**
     * Starts as soon as the media is ready, so the review plays without a tap.
     */
    public static final void startOnPrepared(MediaPlayer player) {
        player.start();
    }

    /**
     * A tap while playing pauses playback; otherwise it starts playback.
     */
    public static final void togglePlayback(VideoView videoView, View view) {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        _$_findViewCache.clear();
    }

    /**
     * Returning true marks the error as handled, so VideoView shows no error dialog of its own and
     * only the one built here appears.
     */
    @Override
    public final boolean onError(@NonNull MediaPlayer mp, final int what, final int extra) {
        DialogHelper.create(new Function1<ConfirmationDialogBuilder, Unit>() {
            @Override
            public final Unit invoke(ConfirmationDialogBuilder confirmationDialog) {
                // The MediaPlayer codes what and extra are passed as the two format arguments of
                // err_play_video.
                confirmationDialog.message = getString(R.string.err_play_video, what, extra);
                // The positive answer goes to a RetryAction bound to this fragment; the negative
                // uses the shared DismissAction instance.
                confirmationDialog.onPositiveAction = new RetryAction(LivenessReviewItemFragment.this);
                confirmationDialog.onNegativeAction = DismissAction.instance;
                return Unit.INSTANCE;
            }
        }).show(getChildFragmentManager(), null);

        Reflection.getOrCreateKotlinClass(LivenessReviewItemFragment.class).getSimpleName();
        new StringBuilder().append("MediaPlayer error what: ").append(what).append(", extra: ").append(extra);
        return true;
    }
}
