/*
 * Gathers static one-line wrappers that forward to Android platform methods and constructors for
 * media parsing input, muxing, codec crypto patterns, audio focus, job content triggers, ad
 * services requests and time bar gesture exclusion. The wrappers keep no state and return whatever
 * the wrapped call returns, so no call order is needed. Overloads share the name m and differ only
 * in parameter types.
 */
package androidx.tracing;

import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.topics.GetTopicsRequest;
import android.app.job.JobInfo;
import android.media.AudioFocusRequest;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.MediaParser;
import android.net.Uri;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;

/** Static wrappers around platform API calls and constructors. */
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Passes buffer, offset and length to the reader unchanged and returns its count; any
     * IOException from the reader reaches the caller.
     */
    public static int m(MediaParser.InputReader inputReader, byte[] buffer, int offset, int length) throws IOException {
        return inputReader.read(buffer, offset, length);
    }

    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static GetTopicsRequest.Builder m() {
        return new GetTopicsRequest.Builder();
    }

    public static JobInfo.TriggerContentUri m(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static AudioFocusRequest.Builder m(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static MediaCodec.CryptoInfo.Pattern m(int encryptBlocks, int skipBlocks) {
        return new MediaCodec.CryptoInfo.Pattern(encryptBlocks, skipBlocks);
    }

    /**
     * The body is empty, so a call has no effect; the same holds for m$1, m$2 and m$3.
     */
    public static void m_2() {
    }

    public static MediaMuxer m(FileDescriptor fileDescriptor, int format) throws IOException {
        return new MediaMuxer(fileDescriptor, format);
    }

    /**
     * Casts without a type check, so an object that is not a MediaParser.InputReader raises
     * ClassCastException here.
     */
    public static MediaParser.InputReader m(Object obj) {
        return (MediaParser.InputReader) obj;
    }

    public static WebTriggerRegistrationRequest.Builder m(List list, Uri uri) {
        return new WebTriggerRegistrationRequest.Builder(list, uri);
    }

    public static void m$1() {
    }

    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static void m$2() {
    }

    public static void m$3() {
    }
}
