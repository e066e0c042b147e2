/*
 * Plays the video file returned by the view model's getVideoFile and offers buttons to accept it
 * or go back. onViewCreated builds a VideoConfirmationBinding by hand from three required
 * children. setupControls then creates the MediaController, binds both buttons and calls
 * loadVideo. loadVideo points the VideoView at the file and starts it once prepared. Playback
 * errors reach this fragment as the MediaPlayer.OnErrorListener and appear in an error dialog. The
 * view model is resolved lazily from the activity's store, first in loadVideo during view
 * creation.
 */
package co.dalvevel.ekyc.ui.kyc;

import co.dalvevel.ekyc.R;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.LinkedHashMap;

import co.dalvevel.ekyc.databinding.VideoConfirmationBinding;
import co.dalvevel.ekyc.ui.shared.dialog.DialogHelper;
import co.dalvevel.ekyc.ui.shared.dialog.ErrorDialogBuilder;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import co.dalvevel.ekyc.viewmodel.KycViewModel;

public final class VideoConfirmationFragment extends KYCFragment implements MediaPlayer.OnErrorListener {
    /**
     * Set in onViewCreated and null before then; setupControls and loadVideo both read it.
     */
    public VideoConfirmationBinding binding;
    public MediaController mediaController;
    public LinkedHashMap _$_findViewCache;
    /**
     * Lazy and lock-free; read only from main-thread lifecycle and click callbacks.
     */
    public final Lazy viewModel;

    public static final void onAcceptClicked(VideoConfirmationFragment fragment, View v) {
        fragment.navigateToNext(fragment);
    }

    public static final void onRepeatClicked(VideoConfirmationFragment fragment, View v) {
        // resolves the view model before going back
        fragment.viewModel.getValue();
        fragment.requireActivity().onBackPressed();
    }

    /**
     * Starts playback as soon as the player is prepared, so the video plays without a tap.
     */
    public static final void startOnPrepared(VideoView videoView, MediaPlayer mp) {
        videoView.start();
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Shown through the child fragment manager, with no tag, so the dialog is tied to this
        // fragment.
        DialogHelper.errorDialog(new Function1<ErrorDialogBuilder, Unit>() {
            @Override
            public Unit invoke(ErrorDialogBuilder errorDialogBuilder) {
                fillMessage(errorDialogBuilder);
                return Unit.INSTANCE;
            }

            public final void fillMessage(ErrorDialogBuilder errorDialog) {
                // what and extra fill the err_play_video format string in that order as integers;
                // for example, what 1 and extra -1004 become its first and second arguments.
                errorDialog.message = VideoConfirmationFragment.this.getString(R.string.err_play_video, Integer.valueOf(what), Integer.valueOf(extra));
            }
        }).show(getChildFragmentManager(), (String) null);
        // the error text is built but not written anywhere
        new StringBuilder().append("MediaPlayer error: what: ").append(what).append(" Extra: ").append(extra);
        return true;
    }

    public final void setupControls() {
        // Created before loadVideo runs, since loadVideo attaches this controller to the
        // VideoView.
        this.mediaController = new MediaController(requireContext());
        this.binding.btnAccept.setOnClickListener(v -> onAcceptClicked(this, v));
        this.binding.btnRepeat.setOnClickListener(v -> onRepeatClicked(this, v));
        loadVideo();
    }

    @Override
    public final void clearViewCache() {
        this._$_findViewCache.clear();
    }

    @Override
    public final NavController getNavController() {
        return FragmentKt.findNavController(this);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        this._$_findViewCache.clear();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each required child is looked up in turn, and id keeps the last id tried. If btnAccept
        // and btnRepeat are found but videoView is not, id is videoView and the exception names
        // it.
        int id = R.id.btnAccept;
        MaterialButton btnAccept = (MaterialButton) ViewBindings.findChildViewById(view, id);
        if (btnAccept != null) {
            id = R.id.btnRepeat;
            MaterialButton btnRepeat = (MaterialButton) ViewBindings.findChildViewById(view, id);
            if (btnRepeat != null) {
                id = R.id.videoView;
                VideoView videoView = (VideoView) ViewBindings.findChildViewById(view, id);
                if (videoView != null) {
                    // The root is cast to NestedScrollView, so the layout's root must be one.
                    VideoConfirmationBinding bind = new VideoConfirmationBinding((NestedScrollView) view, btnAccept, btnRepeat, videoView);
                    this.binding = bind;
                    setupControls();
                    return;
                }
            }
        }
        // Reached only when a lookup returned null; binding stays unset and no listeners are
        // attached.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public final void loadVideo() {
        // First use of the lazy view model here resolves it from the activity's store.
        File b = ((KycViewModel) this.viewModel.getValue()).getVideoFile();
        // With no file nothing is attached, so the VideoView stays empty while both buttons still
        // work.
        if (b == null) {
            return;
        }
        if (b.exists() && b.length() == 0L) {
            // an empty file is handled like any other
        }
        VideoView videoView = this.binding.videoView;
        videoView.setVideoPath(b.getAbsolutePath());
        videoView.setMediaController(this.mediaController);
        // Errors while opening or playing the file go to onError above.
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(mp -> startOnPrepared(videoView, mp));
    }

    public VideoConfirmationFragment() {
        super(R.layout.fragment_video_confirmation);
        this._$_findViewCache = new LinkedHashMap();
        ActivityProvider activityProvider = new ActivityProvider(this);
        // Going through the activity makes this the same stored KycViewModel that other fragments
        // of that activity obtain this way.
        this.viewModel = LazyKt.lazy(LazyThreadSafetyMode.NONE, new KycViewModelProvider(this, activityProvider));
    }

    /** Supplies the hosting activity, whose store keeps the shared view model. */
    public static final class ActivityProvider extends Lambda implements Function0 {
        public final Fragment fragment;

        public ActivityProvider(Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }

        @Override
        public final Object invoke() {
            // requireActivity throws if the fragment is not attached.
            FragmentActivity activity = this.fragment.requireActivity();
            return activity;
        }
    }

    /** Resolves the view model from the store of the owner given by the provider. */
    public static final class KycViewModelProvider extends Lambda implements Function0 {
        public final Fragment fragment;
        public final Function0 ownerProvider;

        public KycViewModelProvider(Fragment fragment, Function0 ownerProvider) {
            super(0);
            this.fragment = fragment;
            this.ownerProvider = ownerProvider;
        }

        @Override
        public final Object invoke() {
            Fragment fragment = this.fragment;
            ViewModelStore viewModelStore = ((ViewModelStoreOwner) this.ownerProvider.invoke()).getViewModelStore();
            CreationExtras defaultViewModelCreationExtras = fragment.getDefaultViewModelCreationExtras();
            org.koin.core.scope.Scope scope = org.koin.android.ext.android.AndroidKoinScopeExtKt.getKoinScope(fragment);
            KClass viewModelClass = Reflection.getOrCreateKotlinClass(KycViewModel.class);
            // Null qualifier and key mean Koin's default key for KycViewModel is used in the
            // activity's store, creating the instance only if it is absent.
            return org.koin.androidx.viewmodel.GetViewModelKt.resolveViewModel(viewModelClass, viewModelStore, null, defaultViewModelCreationExtras, null, scope, null);
        }
    }
}
