/*
 * Shows a back-facing camera preview and takes one JPEG picture when the action button is pressed.
 * Once the view exists, onViewCreated calls setupCamera. That method wires the button, configures
 * the CameraView, opens it and registers a CameraEventListener built on this fragment. It then
 * calls onCameraOpened on the view model. Views are looked up through findViewCached, whose map is
 * emptied when the view is destroyed. The view model comes lazily from the hosting activity's
 * store through the two nested providers, so it is only resolved on first getValue, not at
 * construction.
 */
package co.dalvevel.ekyc.ui.kyc;

import co.dalvevel.ekyc.R;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.button.MaterialButton;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.PictureFormat;

import java.util.LinkedHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import co.dalvevel.ekyc.viewmodel.CameraEventListener;
import co.dalvevel.ekyc.viewmodel.KycViewModel;

public final class SignatureFragment extends KYCFragment {
    /**
     * Guards onCaptureClicked: a click only takes a picture while this is false, and setupCamera
     * resets it to false after opening the camera.
     */
    public boolean isCapturing;
    /**
     * Maps view ids to views found in the current layout. It holds only non-null views and is
     * emptied by onDestroyView and clearViewCache.
     */
    public LinkedHashMap _$_findViewCache;
    /**
     * Resolved by KycViewModelProvider on first getValue. NONE mode does no locking, which holds
     * while it is only read from main-thread lifecycle and click callbacks, as it is here.
     */
    public final Lazy viewModel;

    public final void setupCamera() {
        notifyCancel();
        MaterialButton materialButton = (MaterialButton) findViewCached(R.id.btnAction);
        if (materialButton != null) {
            materialButton.setOnClickListener(v -> onCaptureClicked(this, v));
        }
        CameraView cameraView = (CameraView) findViewCached(R.id.cameraView);
        // Uses the view's lifecycle, not the fragment's, since the CameraView belongs to the
        // layout and goes away in onDestroyView.
        cameraView.setLifecycleOwner(getViewLifecycleOwner());
        cameraView.setEngine(Engine.CAMERA2);
        cameraView.setMode(Mode.PICTURE);
        cameraView.setPictureFormat(PictureFormat.JPEG);
        cameraView.setAudio(Audio.OFF);
        cameraView.setFlash(Flash.OFF);
        cameraView.setFacing(Facing.BACK);
        cameraView.setPictureMetering(true);
        // Lets the CameraView request camera permission itself; with Audio.OFF no audio permission
        // is involved.
        cameraView.setRequestPermissions(true);
        cameraView.addCameraListener(new CameraEventListener(this));
        ((CameraView) findViewCached(R.id.cameraView)).open();
        ((KycViewModel) this.viewModel.getValue()).onCameraOpened();
        this.isCapturing = false;
    }

    /**
     * Static target of the button lambda in setupCamera. A click while isCapturing is true is
     * ignored; otherwise the picture is delivered to the registered camera listener, not returned
     * here.
     */
    public static final void onCaptureClicked(SignatureFragment fragment, View v) {
        if (!fragment.isCapturing) {
            ((CameraView) fragment.findViewCached(R.id.cameraView)).takePicture();
        }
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
        // Drops views of the destroyed layout so findViewCached never hands them back after the
        // view is recreated.
        this._$_findViewCache.clear();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupCamera();
    }

    /**
     * Returns the view for id i, asking the root view only on a cache miss and storing what it
     * finds. It returns null when getView() is null or the id is absent. Those misses are not
     * cached, so a later call can still succeed.
     */
    public final View findViewCached(int i) {
        View findViewById;
        LinkedHashMap hashMap = this._$_findViewCache;
        View view = (View) hashMap.get(Integer.valueOf(i));
        if (view == null) {
            View view2 = getView();
            view = null;
            if (view2 != null && (findViewById = view2.findViewById(i)) != null) {
                hashMap.put(Integer.valueOf(i), findViewById);
                view = findViewById;
            }
        }
        return view;
    }

    public SignatureFragment() {
        super(R.layout.fragment_signature);
        this._$_findViewCache = new LinkedHashMap();
        ActivityProvider activityProvider = new ActivityProvider(this);
        // Chains the providers: the activity supplies the ViewModelStore, and KycViewModelProvider
        // resolves KycViewModel in it through Koin.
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
            // requireActivity throws if the fragment is not attached, so the lazy value must not
            // be read before attachment.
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
            // Null qualifier and key make Koin use the default key for the class, so every
            // fragment resolving KycViewModel this way from the same activity store gets the same
            // instance.
            return org.koin.androidx.viewmodel.GetViewModelKt.resolveViewModel(viewModelClass, viewModelStore, null, defaultViewModelCreationExtras, null, scope, null);
        }
    }
}
