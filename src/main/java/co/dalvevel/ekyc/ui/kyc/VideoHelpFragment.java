/*
 * Shows the help screen for the video step and advances to the next KYC step when btnAccept is
 * pressed. The button is bound in onViewCreated through a per-view id cache, which onDestroyView
 * clears. Navigation uses this fragment's NavController from findNavController.
 */
package co.dalvevel.ekyc.ui.kyc;

import android.os.Bundle;
import android.view.View;

import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import co.dalvevel.ekyc.R;

import com.google.android.material.button.MaterialButton;

import java.util.LinkedHashMap;

import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.Intrinsics;

public final class VideoHelpFragment extends KYCFragment {
    public LinkedHashMap viewCache = new LinkedHashMap();

    /**
     * Finds btnAccept from the cache or the root view, caching only a successful lookup. If the
     * button or root is missing, no listener is set and nothing is reported.
     */
    public final void bindAcceptButton() {
        int btnAccept = R.id.btnAccept;
        LinkedHashMap linkedHashMap = this.viewCache;
        View view = (View) linkedHashMap.get(Integer.valueOf(btnAccept));
        if (view == null) {
            View rootView = getView();
            if (rootView != null) {
                view = rootView.findViewById(btnAccept);
                if (view != null) {
                    linkedHashMap.put(Integer.valueOf(btnAccept), view);
                } else {
                    view = null;
                }
            } else {
                view = null;
            }
        }
        MaterialButton materialButton = (MaterialButton) view;
        if (materialButton != null) {
            materialButton.setOnClickListener(clicked -> onAcceptClick(this, clicked));
        }
    }

    /**
     * Passes this same fragment to navigateToNext, which moves on from the help screen.
     */
    public static final void onAcceptClick(VideoHelpFragment this$0, View view) {
        this$0.navigateToNext(this$0);
    }

    @Override
    public final void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public final NavController getNavController() {
        return FragmentKt.findNavController(this);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Dropping cached views here stops a recreated view from receiving the old button.
        clearViewCache();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        // Called after super, when getView already returns the new root, so the lookup can
        // succeed.
        bindAcceptButton();
    }

    public VideoHelpFragment() {
        super(R.layout.fragment_video_help);
        // The owner is produced at invoke time, so it resolves to the activity only once the
        // fragment is attached.
        HelpActivityProvider helpActivityProvider = new HelpActivityProvider(this);
        LazyKt.lazy(LazyThreadSafetyMode.NONE, new HelpKycViewModelInitializer(this, helpActivityProvider));
    }
}
