package com.google.mlkit.vision.common;

import java.nio.ByteBuffer;

/**
 * Stand-in for ML Kit's InputImage (com.google.mlkit is not served): a camera frame handed to the
 * face detector, kept as given.
 */
public final class InputImage {
    final ByteBuffer buffer;
    final int width;
    final int height;
    final int rotationDegrees;
    final int format;

    private InputImage(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    public static InputImage fromByteBuffer(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
        // Takes any format or rotation, unlike ML Kit, which rejects them.
        return new InputImage(buffer, width, height, rotationDegrees, format);
    }
}
