// Stand-in for OpenTok's Publisher (com.opentok.android), not the real class: a PublisherKit built
// with a custom capturer (the stand-in has no built-in camera capturer).
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public enum CameraCaptureFrameRate { FPS_30 }

    public enum CameraCaptureResolution { HIGH }

    protected Publisher(Builder builder) {
        super(builder.context, builder.name, builder.capturer);
    }

    public static class Builder {
        private final Context context;
        private String name;
        private BaseVideoCapturer capturer;

        public Builder(Context context) {
            this.context = context;
        }

        /** Applies to the built-in camera capturer only, which a custom capturer replaces. */
        public Builder frameRate(CameraCaptureFrameRate frameRate) {
            return this;
        }

        /** Applies to the built-in camera capturer only, which a custom capturer replaces. */
        public Builder resolution(CameraCaptureResolution resolution) {
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        /** The stand-in sends no media, only frame counts. */
        public Builder audioTrack(boolean audioTrack) {
            return this;
        }

        /** The stand-in sends no media, only frame counts. */
        public Builder videoTrack(boolean videoTrack) {
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Publisher build() {
            return new Publisher(this);
        }
    }
}
