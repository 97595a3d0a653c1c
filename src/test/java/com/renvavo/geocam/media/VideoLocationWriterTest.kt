/*
 * Checks that writing a location into an MP4 whose moov box comes before mdat keeps the chunk
 * offsets pointing at the media data. Small helpers build ISO base media boxes by hand. The test
 * writes two locations in turn, then reads the offsets back out of the stco and co64 tables.
 */
package com.renvavo.geocam.media

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.nio.ByteBuffer

/** A box of [type] holding [parts]. */
private fun box(type: String, vararg parts: ByteArray): ByteArray {
    // Concatenates the parts in order.
    val body = parts.fold(ByteArray(0)) { a, b -> a + b }
    // A box is a big-endian 32-bit size that counts its own 8-byte header, then the 4-character
    // type, then the body: box("mdat", DATA) is 12 bytes starting 00 00 00 0C.
    return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
}

/**
 * Nests the chunk-offset table under trak/mdia/minf/stbl, where an MP4 reader looks for it.
 */
private fun track(table: ByteArray) = box("trak", box("mdia", box("minf", box("stbl", table))))

/** A minimal MP4, moov before mdat, whose stco and co64 tracks point [at] mdat's 4 bytes "DATA". */
private fun mp4(at: Int = mp4(0).size - 4): ByteArray = box("ftyp", "isom".toByteArray(), ByteArray(4), "isom".toByteArray()) +
    box("moov", box("mvhd", ByteArray(100)),
        track(box("stco", ByteBuffer.allocate(12).putInt(0).putInt(1).putInt(at).array())),
        track(box("co64", ByteBuffer.allocate(16).putInt(0).putInt(1).putLong(at.toLong()).array()))) +
    box("mdat", "DATA".toByteArray())

class VideoLocationWriterTest {

    @Test
    fun chunkOffsetsFollowMdatWhenMoovGrowsBeforeIt() {
        // A fresh temp file, with stco and co64 each pointing at the offset of DATA.
        val file = File.createTempFile("vid", ".mp4").apply { writeBytes(mp4()) }

        VideoLocationWriter.writeLocation(file, -33.8688, 151.2093)
        VideoLocationWriter.writeLocation(file, 59.9139, 10.7522) // replaces the first

        val bytes = file.readBytes()
        val text = String(bytes, Charsets.ISO_8859_1)
        // Exactly one ©xyz entry must remain; the regex skips four bytes after the type and takes
        // 18 characters, the length of "+59.9139+010.7522/".
        assertEquals(listOf("+59.9139+010.7522/"), Regex("\u00A9xyz....(.{18})").findAll(text).map { it.groupValues[1] }.toList())
        val b = ByteBuffer.wrap(bytes)
        // The 32-bit offset sits 12 bytes after the type name: 4 for the name, 4 for version and
        // flags, 4 for the entry count.
        assertEquals("DATA", text.substring(b.getInt(text.indexOf("stco") + 12)).take(4))
        // The same check for the 64-bit offset in co64.
        assertEquals("DATA", text.substring(b.getLong(text.indexOf("co64") + 12).toInt()).take(4))
    }
}
