package com.google.mlkit.vision.face;

/**
 * Stand-in for ML Kit's FaceDetection (com.google.mlkit:face-detection is not served): hands out
 * the device stand-in detector.
 */
public final class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
