/*
 * Shows a help layout whose accept button moves on through the base class's navigateToNext.
 * onViewCreated calls setupAcceptButton, which finds the button through an id-keyed view cache and
 * binds its click. The cache is cleared in onDestroyView so a recreated layout is looked up
 * afresh.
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

import java.util.LinkedHashMap;

import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import co.dalvevel.ekyc.viewmodel.KycViewModel;

public final class SignatureHelpFragment extends KYCFragment {
    /**
     * Maps view ids to views found in the current layout; cleared whenever the view is destroyed.
     */
    public LinkedHashMap _$_findViewCache;

    /**
     * Does the cached lookup inline. A miss asks the root view and stores the result only when
     * found, so if the view does not exist yet or the id is missing, the button stays null and no
     * listener is set.
     */
    public final void setupAcceptButton() {
        int btnAccept = R.id.btnAccept;
        LinkedHashMap viewCache = this._$_findViewCache;
        View view = (View) viewCache.get(Integer.valueOf(btnAccept));
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(btnAccept);
                if (view != null) {
                    viewCache.put(Integer.valueOf(btnAccept), view);
                }
            }
        }
        MaterialButton materialButton = (MaterialButton) view;
        if (materialButton != null) {
            materialButton.setOnClickListener(v -> onAcceptClicked(this, v));
        }
    }

    /**
     * Static target of the button lambda; ignores the clicked view and passes this fragment to
     * navigateToNext.
     */
    public static final void onAcceptClicked(SignatureHelpFragment fragment, View v) {
        fragment.navigateToNext(fragment);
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
        // Keeps views of a destroyed layout from being reused once the view is recreated.
        this._$_findViewCache.clear();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() is already set when onViewCreated runs, so the lookup in setupAcceptButton can
        // find the button; calling it after super lets the base class finish its setup first.
        setupAcceptButton();
    }

    public SignatureHelpFragment() {
        super(R.layout.fragment_signature_help);
        this._$_findViewCache = new LinkedHashMap();
        // The provider only keeps the fragment, so the activity is not requested until the
        // provider is invoked.
        ActivityProvider activityProvider = new ActivityProvider(this);
        // the lazy view model is created but not kept
        LazyKt.lazy(LazyThreadSafetyMode.NONE, new KycViewModelProvider(this, activityProvider));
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
            // requireActivity throws if the fragment is not attached to an activity.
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
            // Koin looks up KycViewModel in the activity's store under its default key, creating
            // it from the fragment's Koin scope only if it is absent.
            return org.koin.androidx.viewmodel.GetViewModelKt.resolveViewModel(viewModelClass, viewModelStore, null, defaultViewModelCreationExtras, null, scope, null);
        }
    }
}
