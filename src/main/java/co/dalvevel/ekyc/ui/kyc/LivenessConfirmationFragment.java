/*
 * Shows the recorded liveness video for review and lets the user accept it, record again or open
 * the file. When the view is created, every required child is looked up, and a binding is built
 * only if all of them exist. setupViews then wires the three buttons, fills the captcha text and
 * places a LivenessReviewItemFragment in the review container. The accept button is shown with a
 * delay. The activity-scoped KycViewModel is resolved lazily through Koin on first use and
 * supplies the captcha code, the process phrase and the video file.
 */
package co.dalvevel.ekyc.ui.kyc;

import co.dalvevel.ekyc.R;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;
import androidx.viewbinding.ViewBindings;

import co.dalvevel.ekyc.persistence.entities.Process;
import co.dalvevel.ekyc.ui.kyc.video.LivenessReviewItemFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Optional;

import co.dalvevel.ekyc.databinding.LivenessConfirmationBinding;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import co.dalvevel.ekyc.util.IntentHelper;
import util.ViewUtils;
import co.dalvevel.ekyc.viewmodel.KycViewModel;

public final class LivenessConfirmationFragment extends KYCFragment {

    /**
     * Uses LazyThreadSafetyMode.NONE, so it must only be read from one thread (the main thread
     * here). Its first getValue runs KycViewModelProvider, which needs the fragment to be attached
     * to an activity.
     */
    public final Lazy viewModelLazy;
    /**
     * Null until onViewCreated finds all required views. setupViews and the delayed task
     * dereference it, so they depend on that having succeeded.
     */
    public LivenessConfirmationBinding binding;
    /**
     * Cleared by clearViewCache and onDestroyView; the shown code of this class never adds entries
     * to it.
     */
    public LinkedHashMap<Integer, View> viewCache;

    public LivenessConfirmationFragment() {
           super(R.layout.fragment_liveness_confirmation);
        viewCache = new LinkedHashMap<>();
        // Only the provider chain is stored here; nothing is resolved during construction, when
        // the fragment has no activity yet.
        viewModelLazy = LazyKt.lazy(
                LazyThreadSafetyMode.NONE,
                new KycViewModelProvider(
                        this,
                        new ActivityProvider(this)
                )
        );
       }
    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every required view of the layout has to be present, otherwise binding fails.
        int id = R.id.btnAccept;
        // Each lookup overwrites id before checking, so when a lookup fails, id still holds the
        // missing view's id for the exception message below.
        MaterialButton btnAccept = ViewBindings.findChildViewById(view, id);
        if (btnAccept != null) {
            id = R.id.btnOpen;
            MaterialButton btnOpen = ViewBindings.findChildViewById(view, id);
            if (btnOpen != null) {
                id = R.id.btnRepeat;
                MaterialButton btnRepeat = ViewBindings.findChildViewById(view, id);
                if (btnRepeat != null) {
                    id = R.id.layoutButtons;
                    LinearLayout layoutButtons = ViewBindings.findChildViewById(view, id);
                    if (layoutButtons != null) {
                        id = R.id.materialTextView3;
                        MaterialTextView materialTextView3 = ViewBindings.findChildViewById(view, id);
                        if (materialTextView3 != null) {
                            id = R.id.materialTextView4;
                            MaterialTextView materialTextView4 = ViewBindings.findChildViewById(view, id);
                            if (materialTextView4 != null) {
                                id = R.id.reviewFragmentContainer;
                                CardView reviewFragmentContainer = ViewBindings.findChildViewById(view, id);
                                if (reviewFragmentContainer != null) {
                                    id = R.id.tvCaptchaText;
                                    TextView tvCaptchaText = ViewBindings.findChildViewById(view, id);
                                    if (tvCaptchaText != null) {
                                        // Only the root and four of the found views go into the
                                        // binding; the other lookups just check that those views
                                        // exist. The root cast assumes the layout's top view is a
                                        // ConstraintLayout.
                                        binding = new LivenessConfirmationBinding(
                                                (ConstraintLayout) view,
                                                btnAccept,
                                                btnOpen,
                                                btnRepeat,
                                                tvCaptchaText
                                        );
                                        setupViews();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if btnOpen and btnAccept exist but btnRepeat does not, id is R.id.btnRepeat
        // here and the message names that resource.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public final void setupViews() {
        binding.btnAccept.setOnClickListener(this::onAcceptClick);
        binding.btnRepeat.setOnClickListener(this::onBackClick);
        // The string resource takes two arguments: the captcha code and the process phrase. If
        // session.process is null, the phrase argument falls back to an empty string instead of
        // throwing.
        binding.tvCaptchaText.setText(getString(
                R.string.video_captcha_text,
                getViewModel().captchaProvider.getCode(),
                Optional.ofNullable(getViewModel().session.process)
                        .map(Process::getPhrase)
                        .orElse("")
        ));
        binding.btnOpen.setOnClickListener(this::onOpenFileClick);

        // A new child fragment replaces whatever the container holds each time setupViews runs. It
        // is added under the tag "reviewFragmentContainer" through the child manager, so it
        // follows this fragment's lifecycle.
        LivenessReviewItemFragment reviewFragment = new LivenessReviewItemFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.reviewFragmentContainer,
                        reviewFragment,
                        "reviewFragmentContainer"
                )
                .commit();

        // getView is non-null when this runs from onViewCreated. The runnable reads binding only
        // when it fires 7000 ms later, through the view's message queue.
        if (getView() != null) {
            getView().postDelayed(
                    () -> {
                        MaterialButton numiBtn = binding.btnAccept;
                        ViewUtils.show(numiBtn);
                    },
                    7000L
            );
        }
    }

    /**
     * The first call triggers Koin resolution against the host activity's ViewModelStore. Later
     * calls return the same cached instance.
     */
    public final KycViewModel getViewModel() {
        return (KycViewModel) viewModelLazy.getValue();
    }

    public final void onAcceptClick(View view) {
        navigateToNext(this);
    }

    public final void onBackClick(View view) {
        FragmentKt.findNavController(this).popBackStack();
    }

    /**
     * Any exception from opening the video, such as no app able to handle it, is caught and turned
     * into a short toast.
     */
    public final void onOpenFileClick(View view) {
        File videoFile = getViewModel().getVideoFile();
        try {
            IntentHelper.openFile(requireContext(), videoFile);
        } catch (Exception e) {
            Toast.makeText(
                    requireContext(),
                    R.string.err_activity_not_found,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    @Override
    public final void clearViewCache() {
        viewCache.clear();
    }

    @NonNull
    @Override
    public final NavController getNavController() {
        return FragmentKt.findNavController(this);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }

    /**
     * Function0 returning the host activity. requireActivity throws IllegalStateException if the
     * fragment is not attached when invoked.
     */
    private static final class ActivityProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

        private final Fragment fragment;

        public ActivityProvider(Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }

        @Override
        public Object invoke() {
            FragmentActivity activity = this.fragment.requireActivity();
            return activity;
        }
    }

    /**
     * Function0 that resolves KycViewModel through Koin. It uses the activity's ViewModelStore,
     * the fragment's default creation extras and its Koin scope, with no qualifier, key or
     * parameters.
     */
    private static final class KycViewModelProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {

        private final Fragment fragment;

        private final kotlin.jvm.functions.Function0 activityProvider;

        public KycViewModelProvider(Fragment fragment, kotlin.jvm.functions.Function0 activityProvider) {
            super(0);
            this.fragment = fragment;
            this.activityProvider = activityProvider;
        }

        @Override
        public Object invoke() {

            // The store comes from the activity, not the fragment, so the model outlives this
            // fragment and is shared with any screen that resolves it from the same activity
            // store.
            ViewModelStore viewModelStore = ((ViewModelStoreOwner) this.activityProvider.invoke()).getViewModelStore();
            CreationExtras creationExtras = this.fragment.getDefaultViewModelCreationExtras();
            org.koin.core.scope.Scope scope = org.koin.android.ext.android.AndroidKoinScopeExtKt.getKoinScope(this.fragment);
            KClass viewModelClass = Reflection.getOrCreateKotlinClass(KycViewModel.class);
            return org.koin.androidx.viewmodel.GetViewModelKt.resolveViewModel(
                    viewModelClass,
                    viewModelStore,
                    null,
                    creationExtras,
                    null,
                    scope,
                    null);
        }
    }
}
