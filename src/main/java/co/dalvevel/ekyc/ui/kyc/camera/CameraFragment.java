/*
 * Shows a front camera preview and turns its callbacks into CameraEvent objects sent to a
 * CameraViewModel. onViewCreated calls setupCamera, which configures the CameraView, ties it to
 * the view lifecycle, and registers a frame processor and the CameraEventListener. Every event
 * goes through postEvent, which resolves the view model through viewModelLazy on first use.
 * Preview frames are ignored while capturePending is false; once it is true, the next frame
 * becomes a rotated bitmap and is posted, and the flag resets.
 */
package co.dalvevel.ekyc.ui.kyc.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import co.dalvevel.ekyc.ui.kyc.camera.CameraViewModel;

import co.dalvevel.ekyc.R;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import co.dalvevel.ekyc.event.CameraEvent;

import java.util.LinkedHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import co.dalvevel.ekyc.util.BitmapUtils;
import util.ViewUtils;

/**
 * Shows the front camera preview and forwards camera events and captured
 * preview frames to the {@link CameraViewModel}.
 */
public final class CameraFragment extends Fragment {
    /**
     * SYNCHRONIZED makes the first resolution thread-safe, so the frame processor and the listener
     * share one CameraViewModel even when they call from different threads.
     */
    public final Lazy viewModelLazy = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new CameraViewModelResolver(this));
    public final CameraEventListener cameraListener = new CameraEventListener();
    // When set, the next processed preview frame is turned into a bitmap and posted.
    public boolean capturePending;
    /**
     * Maps a view id to its view; filled by _$_findCachedViewById and emptied in onDestroyView, so
     * views from a destroyed layout are not handed out.
     */
    public LinkedHashMap _$_findViewCache = new LinkedHashMap<>();

    public CameraFragment() {
        super(R.layout.fragment_camera);
    }

    /**
     * Null when the fragment has no view, so it is only usable between onViewCreated and
     * onDestroyView.
     */
    public final CameraView getCameraView() {
        return (CameraView) _$_findCachedViewById(R.id.cameraView);
    }

    public final void hideActionIcon() {
        AppCompatImageView ivAction = (AppCompatImageView) _$_findCachedViewById(R.id.ivAction);
        ViewUtils.hide(ivAction);
    }

    public final void setupCamera() {
        CameraView cameraView = getCameraView();
        // Binding to the view lifecycle lets CameraView open and close the camera with that
        // lifecycle rather than the fragment's longer one.
        cameraView.setLifecycleOwner(getViewLifecycleOwner());
        // Frames given to processors are capped at 640 high and 480 wide, which bounds the size of
        // the bitmap handleFrame builds.
        cameraView.setFrameProcessingMaxHeight(640);
        cameraView.setFrameProcessingMaxWidth(480);
        // With CAMERA1, frame data arrives as a byte array, which the cast to byte[] in
        // handleFrame relies on.
        cameraView.setEngine(Engine.CAMERA1);
        cameraView.setMode(Mode.PICTURE);
        cameraView.setPictureFormat(PictureFormat.JPEG);
        cameraView.setAudio(Audio.OFF);
        cameraView.setFlash(Flash.OFF);
        cameraView.setFacing(Facing.FRONT);
        cameraView.setPictureMetering(true);
        cameraView.setRequestPermissions(true);
        // Runs for every preview frame; handleFrame returns at once unless a capture is pending.
        cameraView.addFrameProcessor(new FrameProcessor() {
            @Override
            public void process(@NonNull Frame frame) {
                handleFrame(CameraFragment.this, frame);
            }
        });
        cameraView.addCameraListener(this.cameraListener);
    }

    /**
     * For example, once capturePending is true, the next frame clears the flag before it is
     * converted, so the frame after it returns at once and one request yields one Frame event. The
     * unrotated bitmap is recycled as soon as the rotated one exists, since only the rotated one
     * is passed on.
     */
    public static final void handleFrame(CameraFragment fragment, Frame frame) {
        if (fragment.capturePending) {
            fragment.capturePending = false;

            Size size = frame.getSize();
            Bitmap frameBitmap = BitmapUtils.toBitmap((byte[]) frame.getData(), size.getWidth(), size.getHeight());
            Bitmap rotatedBitmap = BitmapUtils.rotate(frameBitmap, frame.getRotation());
            frameBitmap.recycle();

            CameraEvent event = new CameraEvent.Frame(rotatedBitmap);
            postEvent(fragment, event);
        }
    }

    public static final void postEvent(CameraFragment fragment, CameraEvent event) {
        ((CameraViewModel) fragment.viewModelLazy.getValue()).sendEvent(event);
    }

    @Override
    public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup waits until here because getCameraView searches getView(), which exists only from
        // this point.
        setupCamera();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        _$_findViewCache.clear();
    }

    public final void closeCamera() {
        getCameraView().close();
        CameraView camera = getCameraView();
        ViewUtils.hide(camera);
    }

    /**
     * An inner class, so each callback can post through the enclosing fragment; the private
     * constructor is called only by the cameraListener field here.
     */
    public final class CameraEventListener extends CameraListener {
        private CameraEventListener() {
            super();
        }

        @Override
        public final void onCameraOpened(@NonNull CameraOptions options) {
            postEvent(CameraFragment.this, CameraEvent.Opened.INSTANCE);
        }

        @Override
        public final void onVideoRecordingStart() {
            postEvent(CameraFragment.this, CameraEvent.RecordingStarted.INSTANCE);
        }

        @Override
        public final void onCameraError(@NonNull CameraException exception) {
            exception.getMessage();
        }

        @Override
        public final void onPictureTaken(@NonNull PictureResult result) {
            postEvent(CameraFragment.this, new CameraEvent.PictureTaken(result));
        }

        @Override
        public final void onVideoTaken(@NonNull VideoResult result) {
            postEvent(CameraFragment.this, new CameraEvent.Finished(result));
        }
    }

    /**
     * Checks the cache first, then the current root view. Only found views are cached, so a miss
     * or a missing root returns null without filling the cache, and a later call can still find
     * the view.
     */
    public final View _$_findCachedViewById(int i) {
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }

        View view2 = getView();
        if (view2 == null) {
            return null;
        }

        View findViewById = view2.findViewById(i);
        if (findViewById != null) {
            this._$_findViewCache.put(Integer.valueOf(i), findViewById);
            return findViewById;
        }

        return null;
    }
}
