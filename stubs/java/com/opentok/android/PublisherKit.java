// Stand-in for OpenTok's PublisherKit (com.opentok.android), not the real class: it publishes to a
// session of the video service stand-in and reports its capturer's frames there. Its view is an
// empty view: no video is drawn.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final View view;
    private final BaseVideoRenderer renderer = new BaseVideoRenderer();
    final String name;
    final BaseVideoCapturer capturer;
    PublisherListener listener;
    Session session;
    Stream stream;

    protected PublisherKit(Context context, String name, BaseVideoCapturer capturer) {
        this.view = new View(context);
        this.name = name;
        this.capturer = capturer;
        capturer.publisherKit = this;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return view;
    }

    /** Frames before publishing go nowhere. */
    void onFrame() {
        if (session != null) session.sendFrame();
    }

    /** A capturer that fails to start is reported to the listener, as the real publisher does. */
    void startCapture() {
        try {
            capturer.init();
            capturer.startCapture();
        } catch (RuntimeException e) {
            listener.onError(this, new OpentokError("capturer failed: " + e));
        }
    }

    void stopCapture() {
        capturer.stopCapture();
        capturer.destroy();
    }
}
