/*
 * Help screen for the liveness step whose only interaction is an accept button that advances the
 * KYC flow through navigateToNext. When the view is created, the button is found through a
 * per-fragment id-to-view cache and given a click listener. The cache is emptied when the view is
 * destroyed. A KycViewModel provider pair like the other KYC screens is built in the constructor.
 */
package co.dalvevel.ekyc.ui.kyc;

import co.dalvevel.ekyc.R;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.button.MaterialButton;

import java.util.LinkedHashMap;

import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import co.dalvevel.ekyc.viewmodel.KycViewModel;

public final class LivenessHelpFragment extends KYCFragment {
    /**
     * Maps view ids to views found under getView(). Cleared in onDestroyView so views from a
     * destroyed hierarchy are not reused.
     */
    public LinkedHashMap<Integer, View> viewCache;

    public LivenessHelpFragment() {
           super(R.layout.fragment_liveness_help);
        viewCache = new LinkedHashMap<>();
        // The shared view model delegate is created but never read by this screen.
        LazyKt.lazy(
                LazyThreadSafetyMode.NONE,
                new KycViewModelProvider(this, new ActivityProvider(this))
        );
    }
    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupAcceptButton();
    }

    /**
     * Checks the cache first, then falls back to findViewById on the root and stores only non-null
     * results. If the root or the button is missing, no listener is set and nothing fails.
     */
    public final void setupAcceptButton() {
        int id = R.id.btnAccept;
        LinkedHashMap<Integer, View> cache = this.viewCache;
        View cached = cache.get(id);
        if (cached == null) {
            View root = getView();
            if (root != null) {
                cached = root.findViewById(id);
                if (cached != null) {
                    cache.put(id, cached);
                }
            }
        }
        // A null value passes through the cast. A view with this id that is not a MaterialButton
        // would throw ClassCastException.
        MaterialButton acceptBtn = (MaterialButton) cached;

        if (acceptBtn != null) {
            acceptBtn.setOnClickListener(
                    v -> onAcceptClick(this, v)
            );
        }
    }

    /**
     * Receives the fragment explicitly; the listener lambda passes this.
     */
    public static final void onAcceptClick(LivenessHelpFragment fragment, View view) {
        fragment.navigateToNext(fragment);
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
            FragmentActivity it = this.fragment.requireActivity();
            return it;
        }
    }

    /**
     * Resolves KycViewModel from the activity's ViewModelStore through the fragment's Koin scope,
     * with no qualifier, key or parameters. It runs only if its lazy value is read.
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
