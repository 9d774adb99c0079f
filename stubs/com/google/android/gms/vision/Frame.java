// Stand-in for Google Play services' com.google.android.gms.vision.Frame: a camera image in NV21
// with its size and rotation.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private final Metadata mMetadata = new Metadata();
    private ByteBuffer mData;

    public Metadata getMetadata() {
        return mMetadata;
    }

    /** NV21 data starts with the luminance plane, so the image data serves as it is. */
    public ByteBuffer getGrayscaleImageData() {
        return mData;
    }

    public static class Metadata {
        private int mWidth;
        private int mHeight;
        private int mRotation;

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        /** Quarter turns clockwise that make the image upright (0 to 3). */
        public int getRotation() {
            return mRotation;
        }
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        /** Only NV21 data (the camera's preview format) is given, so the format is not kept. */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            mFrame.mData = data;
            mFrame.mMetadata.mWidth = width;
            mFrame.mMetadata.mHeight = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            mFrame.mMetadata.mRotation = rotation;
            return this;
        }

        /**
         * Returns a frame even when no image data was set, unlike Play services, which throws.
         */
        public Frame build() {
            return mFrame;
        }
    }
}
