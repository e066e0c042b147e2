package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ML Kit's face detector (com.google.mlkit:face-detection is not served; the real one
 * runs a native model on the device). It is a device stand-in: it finds no real face, so every
 * frame gives an empty list. Tests drive the module by posting the events its own FaceProcessor
 * produces, or by handing it Face objects built with the stand-in's constructor.
 */
public final class FaceDetector {
    final FaceDetectorOptions options;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("This detector is already closed!"));
        return Tasks.forResult(Collections.<Face>emptyList());
    }

    public void close() {
        closed = true;
    }
}
