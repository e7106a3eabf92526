/*
 * Calls the m overloads of Trace$$ExternalSyntheticApiModelOutline0 with platform media and audio
 * objects. Each check expects the result to match what those objects themselves give.
 */
package androidx.tracing

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformWrappersTest {

    @Test
    fun wrappersPassCallsThroughToThePlatform() {
        // read and getLength both answer -1, while getPosition answers 0, so the expected -1 and
        // -1L can only come from read and getLength.
        val reader = object : MediaParser.InputReader {
            override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int = -1
            override fun getPosition(): Long = 0
            override fun getLength(): Long = -1
        }
        assertEquals(-1, `Trace$$ExternalSyntheticApiModelOutline0`.m(reader, ByteArray(4), 0, 4))
        assertEquals(-1L, `Trace$$ExternalSyntheticApiModelOutline0`.m(reader))

        // The two values differ, so the checks would catch the encrypt and skip block counts being
        // swapped.
        val pattern = `Trace$$ExternalSyntheticApiModelOutline0`.m(1, 9)
        assertEquals(1, pattern.encryptBlocks)
        assertEquals(9, pattern.skipBlocks)

        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
        val copy = `Trace$$ExternalSyntheticApiModelOutline0`.m(request).build()
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, copy.focusGain)
    }
}
