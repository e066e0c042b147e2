/*
 * Zero-argument function that, on each invoke, looks up an EventBus in the Koin scope of the
 * captured component. VideoFragment wraps it in a synchronized lazy, so that lookup runs once, on
 * first use.
 */
package co.dalvevel.ekyc.ui.kyc;

import android.content.ComponentCallbacks;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class CameraViewModelInitializer extends Lambda implements Function0 {
    public final ComponentCallbacks $this_inject;

    public CameraViewModelInitializer(ComponentCallbacks componentCallbacks) {
        super(0);
        this.$this_inject = componentCallbacks;
    }

    @Override
    public final Object invoke() {
        return org.koin.android.ext.android.AndroidKoinScopeExtKt.getKoinScope(this.$this_inject).get(Reflection.getOrCreateKotlinClass(org.greenrobot.eventbus.EventBus.class), null, null);
    }
}
