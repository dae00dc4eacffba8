/*
 * Tests EncodedDataQueue with 16-byte nodes and a 2-second window, so records cross nodes and old
 * samples are dropped after a few adds. Each sample's payload repeats its own second, so secondsIn
 * checks every byte it reads back. Iterators are only made while the queue is locked, and while it
 * is locked, adds drop nothing.
 */
package com.elmevex.highlights

import android.media.MediaCodec
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncodedDataQueueTest {
    /** Small nodes, so that records cross node boundaries. */
    private val queue = EncodedDataQueue(NODE_SIZE, 2.0)

    /** Adds a sample at that second whose payload is second + 1 bytes of value second. */
    private fun add(second: Int) {
        val info = MediaCodec.BufferInfo()
        // For second 3: 4 bytes, each of value 3, at 3,000,000 µs.
        info.set(0, second + 1, second * 1_000_000L, 0)
        queue.addData(ByteBuffer.wrap(ByteArray(second + 1) { second.toByte() }), info)
    }

    /** The seconds of the samples in the iterator's window, each checked against its payload. */
    private fun secondsIn(durationSec: Double): List<Int> {
        val seconds = ArrayList<Int>()
        val samples = queue.createIterator(durationSec)
        while (samples.hasNext()) {
            val sample = samples.next()
            val second = (sample.bufferInfo.presentationTimeUs / 1_000_000).toInt()
            // Reads position to limit, so the check covers exactly the sample's bytes.
            val payload = ByteArray(sample.data.remaining()).also { sample.data.get(it) }
            assertEquals(ByteArray(second + 1) { second.toByte() }.toList(), payload.toList())
            seconds.add(second)
        }
        return seconds
    }

    @Test
    fun dropsSamplesOlderThanItsDurationButNoneWhileLocked() {
        (0..5).forEach(::add)
        queue.lockModifications()
        // With a 2-second window, after adds 0 to 5 only 3, 4 and 5 remain, since 5 - 3 = 2; the
        // 10-second iterator returns everything kept.
        assertEquals(listOf(3, 4, 5), secondsIn(10.0))

        (6..7).forEach(::add)
        // Locked, so adding 6 and 7 drops nothing, and 3 is still there.
        assertEquals(listOf(3, 4, 5, 6, 7), secondsIn(10.0))

        queue.unlockModifications()
        add(8)
        queue.lockModifications()
        // Unlocked, adding 8 drops the samples more than 2 seconds older than it, leaving 6, 7 and
        // 8.
        assertEquals(listOf(6, 7, 8), secondsIn(10.0))

        // Sample 6's record ends at byte 224, a node boundary, so sample 7 starts a node.
        queue.unlockModifications()
        add(9)
        queue.lockModifications()
        assertEquals(listOf(7, 8, 9), secondsIn(10.0))
    }

    @Test
    fun addDataTakesTheBytesFromPositionToLimit() {
        val info = MediaCodec.BufferInfo()
        info.set(0, 1, 0L, 0)
        // Position 2 and limit 3 cover only the trailing zero, which matches add(0)'s one zero
        // byte, so the payload check passes only if addData reads from position.
        queue.addData(ByteBuffer.wrap(byteArrayOf(9, 9, 0), 2, 1), info)
        add(1)
        queue.lockModifications()

        assertEquals(listOf(0, 1), secondsIn(10.0))
    }

    @Test
    fun iteratorStartsAtTheLastSampleThatSpansItsDuration() {
        // A 100-second window, so none of the 11 samples is dropped.
        val queue = EncodedDataQueue(NODE_SIZE, 100.0)
        (0..10).forEach { second ->
            val info = MediaCodec.BufferInfo()
            info.set(0, 1, second * 1_000_000L, 0)
            queue.addData(ByteBuffer.wrap(byteArrayOf(second.toByte())), info)
        }
        queue.lockModifications()

        val samples = queue.createIterator(3.0)
        val seconds = ArrayList<Long>()
        while (samples.hasNext()) seconds.add(samples.next().bufferInfo.presentationTimeUs / 1_000_000)

        // The end is 10 s and a 3-second window reaches back to 7 s, so sample 7 is the first;
        // endPTS is the last sample's time.
        assertEquals(listOf(7L, 8L, 9L, 10L), seconds)
        assertEquals(10_000_000L, samples.endPTS)
    }

    @Test
    fun readingNeedsALockAndEachUnlockItsLock() {
        add(0)

        // Without a lock, making an iterator throws, and so does unlocking.
        assertThrows(IllegalStateException::class.java) { queue.createIterator(1.0) }
        assertThrows(IllegalStateException::class.java) { queue.unlockModifications() }
    }

    private companion object {
        const val NODE_SIZE = 16
    }
}
