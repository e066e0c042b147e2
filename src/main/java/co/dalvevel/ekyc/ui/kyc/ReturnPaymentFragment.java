/*
 * Displays the fragment_return_payment layout, which the Fragment base class inflates from the id
 * passed to its constructor; apart from that it only keeps a view cache and empties it when its
 * view is destroyed.
 */
package co.dalvevel.ekyc.ui.kyc;

import co.dalvevel.ekyc.R;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;


import kotlin.jvm.internal.Intrinsics;

public final class ReturnPaymentFragment extends Fragment {
    public LinkedHashMap _$_findViewCache;

    public ReturnPaymentFragment() {
        super(R.layout.fragment_return_payment);
        this._$_findViewCache = new LinkedHashMap();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDestroyView() {
        super.onDestroyView();
        // Emptying the cache here keeps views of a destroyed layout from being handed out later.
        this._$_findViewCache.clear();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
    }
}
