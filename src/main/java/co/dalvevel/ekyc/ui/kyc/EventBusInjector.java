/*
 * Supplies the greenrobot EventBus for a component by resolving it from that component's Koin
 * scope each time invoke runs. Inside a lazy, that happens once per holder.
 */
package co.dalvevel.ekyc.ui.kyc;

import android.content.ComponentCallbacks;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class EventBusInjector extends Lambda implements Function0 {
    public final ComponentCallbacks $this_getEventBus;

    public EventBusInjector(ComponentCallbacks componentCallbacks) {
        super(0);

        this.$this_getEventBus = componentCallbacks;
    }

    @Override
    public final Object invoke() {
        ComponentCallbacks callbacks = (ComponentCallbacks) this.$this_getEventBus;

        // No qualifier and no parameters are passed, so the scope's default EventBus definition is
        // returned.
        return org.koin.android.ext.android.AndroidKoinScopeExtKt.getKoinScope(callbacks).get(Reflection.getOrCreateKotlinClass(org.greenrobot.eventbus.EventBus.class), null, null);
    }
}
