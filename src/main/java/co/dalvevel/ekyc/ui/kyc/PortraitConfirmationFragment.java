/*
 * Shows the captured portrait so the user can accept it or take it again. When the view is
 * created, accept is wired to navigateToNext and repeat to popping the back stack, and a preview
 * load is posted to the image view. The preview builds the portrait file path from the
 * activity-scoped KycViewModel's image storage and process id, decodes it with BitmapDecoder and
 * puts the bitmap in the image view. Every view lookup goes through findCachedView, which stores
 * found views by id until onDestroyView clears the map.
 */
package co.dalvevel.ekyc.ui.kyc;

import co.dalvevel.ekyc.R;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.button.MaterialButton;

import java.io.File;
import java.util.LinkedHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import co.dalvevel.ekyc.util.BitmapDecoder;
import co.dalvevel.ekyc.viewmodel.KycViewModel;

public final class PortraitConfirmationFragment extends KYCFragment {
    /**
     * Id-to-view cache used by findCachedView, including from the posted preview task.
     */
    public LinkedHashMap<Integer, View> viewCache;
    /**
     * Read directly by the static loadPreview as well as through the provider. Its first read
     * resolves the model, so it needs an attached activity.
     */
    public final Lazy viewModelLazy;

    public PortraitConfirmationFragment() {
           super(R.layout.fragment_portrait_confirmation);
        viewCache = new LinkedHashMap<>();
        Lazy vmLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new KycViewModelProvider(this, new ActivityProvider(this)));
        this.viewModelLazy = vmLazy;
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupListeners();
    }

    public final void setupListeners() {
        // A missing button yields null, and that listener is skipped without error.
        MaterialButton acceptBtn = (MaterialButton) findCachedView(R.id.btnAccept);
        if (acceptBtn != null) {
            acceptBtn.setOnClickListener(v -> onAcceptClick(this, v));
        }

        MaterialButton repeatBtn = (MaterialButton) findCachedView(R.id.btnRepeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(v -> onRepeatClick(this, v));
        }


        AppCompatImageView imageView =(AppCompatImageView)findCachedView(R.id.ivPreview);
        // Posting queues the preview load to run on the main thread after the current work, rather
        // than decoding the file during onViewCreated.
        if (imageView != null) imageView.post(()-> loadPreview(this));
    }



    /**
     * Static and given the fragment explicitly. It looks up the image view again through the
     * cache, which normally returns the same instance that was checked before posting.
     */
    public static final void loadPreview(PortraitConfirmationFragment fragment) {
        AppCompatImageView imageView = (AppCompatImageView) fragment.findCachedView(R.id.ivPreview);
        KycViewModel vm = (KycViewModel) fragment.viewModelLazy.getValue();
        // The path is built from the current process id, the "por_" prefix and the "jpeg"
        // extension. These must match the values used when the portrait was stored, or a different
        // file is read.
        File portraitFile = new File(vm.getImageStorage().getFilePath(vm.getProcessId(), "por_", "jpeg"));
        // Decoding happens synchronously on the main thread, inside the posted runnable.
        Bitmap bitmap = BitmapDecoder.decode(portraitFile);
        imageView.setImageBitmap(bitmap);
    }

    public static final void onAcceptClick(PortraitConfirmationFragment fragment, View view) {
        fragment.navigateToNext(fragment);
    }

    public static final void onRepeatClick(PortraitConfirmationFragment fragment, View view) {
        FragmentKt.findNavController(fragment).popBackStack();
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
     * Returns the cached view when present. Otherwise it searches under getView() and stores only
     * a non-null result. For example, the first call for R.id.btnAccept runs findViewById and
     * caches the button; a second call returns it from the map. With no root view or no match, it
     * returns null and caches nothing.
     */
    public final View findCachedView(int id) {
        LinkedHashMap<Integer, View> cache = this.viewCache;
        View view = cache.get(id);
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(id);
                if (view != null) {
                    cache.put(id, view);
                    return view;
                }
            }
            view = null;
        }
        return view;
    }

    /**
     * Returns the host activity; requireActivity throws if the fragment is detached.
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
     * Resolves KycViewModel through Koin from the activity's ViewModelStore and the fragment's
     * scope and creation extras, with no qualifier, key or parameters.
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
