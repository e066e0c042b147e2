/*
 * Payment screen that splits the action into a request and a reaction. A button click calls
 * initPayment on the activity-scoped KycViewModel, and the result arrives through its paymentInit
 * LiveData, which is observed for the life of the view. The handler passes the result to
 * IntentHelper.handleResult; its callback resets paymentInit, opens the redirect URL with an
 * ACTION_VIEW intent and calls navigateToNext. Resetting the value to null, which the handler
 * ignores, is what keeps one result from being acted on twice.
 */
package co.dalvevel.ekyc.ui.kyc;

import co.dalvevel.ekyc.R;
import android.content.Intent;
import android.net.Uri;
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

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;
import co.dalvevel.ekyc.network.model.PaymentInitResponse;
import co.dalvevel.ekyc.repository.component.ApiResult;
import co.dalvevel.ekyc.util.IntentHelper;
import co.dalvevel.ekyc.viewmodel.KycViewModel;

/**
 * Payment step screen; its single accept button asks for the bank's page, opens it and advances the KYC flow.
 */
public final class PayFragment extends KYCFragment {
    /**
     * Id-to-view cache filled by setupAcceptButton and cleared in onDestroyView.
     */
    public LinkedHashMap<Integer, View> viewCache;
    /**
     * Lazily resolves the shared KycViewModel; NONE thread-safety, so it is read only from the
     * main thread.
     */
    private final Lazy viewModelLazy;

    public PayFragment() {
           super(R.layout.fragment_pay);
        viewCache = new LinkedHashMap<>();
        viewModelLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new KycViewModelProvider(this, new ActivityProvider(this)));
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAcceptButton();
        // The view lifecycle owner removes the observer when the view is destroyed. Because the
        // LiveData lives in the activity-scoped model, a recreated view receives its latest value
        // again as soon as it starts observing.
        getViewModel().paymentInit.observe(getViewLifecycleOwner(), this::onPaymentInit);
    }

    /** The bank's page is opened in the browser; the next screen waits for the return from it. */
    private void onPaymentInit(ApiResult<PaymentInitResponse> result) {
        // Null is the cleared state set below, so a redelivered cleared value does nothing.
        if (result == null) return;
        IntentHelper.handleResult(this, result, data -> {
            // Cleared before leaving the screen, so that coming back to this view does not
            // redeliver the same response and open the page again.
            getViewModel().paymentInit.setValue(null);
            // The URL comes straight from the response and is handed to whatever app handles
            // ACTION_VIEW for it. Navigation happens only after startActivity returns.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getRedirectUrl())));
            navigateToNext(this);
            // The callback is a Kotlin function type, so it has to return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    public final KycViewModel getViewModel() {
        return (KycViewModel) viewModelLazy.getValue();
    }


    /**
     * Checks the cache first, then findViewById on the root, caching only a found view. If the
     * root or the button is absent, no listener is attached.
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
        MaterialButton acceptBtn = (MaterialButton) cached;
        if (acceptBtn != null) {
            acceptBtn.setOnClickListener(this::onAcceptClick);
        }
    }

    public final void onAcceptClick(View view) {
        // Only starts the request; everything that follows is driven by the paymentInit observer
        // registered in onViewCreated.
        getViewModel().initPayment();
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
     * Returns the host activity; requireActivity throws if the fragment is not attached.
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
     * Creates the activity-scoped KycViewModel shared across KYC screens.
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
            // The activity store, not the fragment's, keeps the same model and its paymentInit
            // state across the KYC screens of one activity.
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
