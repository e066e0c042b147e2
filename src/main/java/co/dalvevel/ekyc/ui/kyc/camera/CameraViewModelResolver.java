/*
 * A zero-argument function that CameraFragment's lazy property calls to get its CameraViewModel.
 * It looks the model up by class in the Koin scope of the given owner, with no qualifier and no
 * parameters.
 */
package co.dalvevel.ekyc.ui.kyc.camera;

import android.content.ComponentCallbacks;

import co.dalvevel.ekyc.ui.kyc.camera.CameraViewModel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.android.ext.android.AndroidKoinScopeExtKt;

public final class CameraViewModelResolver extends Lambda<CameraViewModel> implements Function0<CameraViewModel> {
    public final ComponentCallbacks owner;

    public CameraViewModelResolver(ComponentCallbacks componentCallbacks) {
        super(0);
        this.owner = componentCallbacks;
    }

    @Override
    public final CameraViewModel invoke() {
        return AndroidKoinScopeExtKt.getKoinScope(this.owner).get(Reflection.getOrCreateKotlinClass(CameraViewModel.class), null, null);
    }
}
