/*
 * Splices a location box into an MP4 file's moov box and rewrites the whole file. writeLocation
 * scans the top-level boxes for moov and reads it into memory. It then uses boxes to find udta and
 * any existing ©xyz, and builds the new box. shiftOffsets updates the chunk offsets before the
 * bytes are spliced, and the result goes to a .tmp file that replaces the original.
 */
package com.renvavo.geocam.media

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Writes a location into an MP4 as Android's MediaMuxer does: an ISO 6709 "©xyz" box
 * in moov/udta. When moov stands before mdat, the chunk offsets are moved by the
 * change in moov's size.
 */
object VideoLocationWriter {

    /**
     * Box types are the big-endian Int of their four ISO-8859-1 bytes, as type builds them, so
     * they compare directly against getInt.
     */
    private val MOOV = type("moov")
    private val UDTA = type("udta")
    private val XYZ = type("\u00A9xyz")
    private val CONTAINERS = listOf("trak", "mdia", "minf", "stbl").map(::type)
    private val STCO = type("stco")
    private val CO64 = type("co64")
    private const val LANG_EN: Short = 0x15c7

    /** Writes [latitude], [longitude] into [file]'s moov, replacing a location already there. */
    fun writeLocation(file: File, latitude: Double, longitude: Double) {
        var moovAt = 0L
        val moov = RandomAccessFile(file, "r").use { f ->
            var pos = 0L
            var moovSize = 0L
            while (pos < f.length()) {
                f.seek(pos)
                var size = f.readInt().toLong() and 0xffffffffL
                val type = f.readInt()
                // Sizes are unsigned 32-bit values: 1 means a 64-bit size follows, and 0 means the
                // box runs to the end of the file.
                if (size == 1L) size = f.readLong() else if (size == 0L) size = f.length() - pos
                if (type == MOOV) {
                    moovAt = pos
                    moovSize = size
                }
                pos += size
            }
            ByteArray(moovSize.toInt()).also { f.seek(moovAt); f.readFully(it) }
        }
        val m = ByteBuffer.wrap(moov)
        val udta = m.boxes(8, moov.size).firstOrNull { m.getInt(it + 4) == UDTA }
        val xyz = udta?.let { u -> m.boxes(u + 8, u + m.getInt(u)).firstOrNull { m.getInt(it + 4) == XYZ } }
        // For 51.5, -0.1275 this gives "+51.5000-000.1275/", which is 18 bytes, so the box is 8 +
        // 4 + 18 = 30 bytes.
        val text = String.format(Locale.US, "%+08.4f%+09.4f/", latitude, longitude).toByteArray(Charsets.ISO_8859_1)
        // The payload is the text length as a 16-bit value, then LANG_EN, then the text.
        val xyzBox = box(XYZ, ByteBuffer.allocate(4 + text.size).putShort(text.size.toShort()).putShort(LANG_EN).put(text).array())
        val insert = if (udta == null) box(UDTA, xyzBox) else xyzBox
        // The splice range covers an old ©xyz, or is empty at the end of udta or, when there is no
        // udta, at the end of moov.
        val (from, to) = when {
            xyz != null -> xyz to xyz + m.getInt(xyz)
            udta != null -> (udta + m.getInt(udta)).let { it to it }
            else -> moov.size to moov.size
        }
        // For example, a new udta around the 30-byte box adds 38 bytes, and replacing a 30-byte
        // ©xyz adds 0.
        val delta = insert.size - (to - from)
        // Offsets are moved in the old buffer before splicing, while the positions found are still
        // valid; only offsets into bytes after moov move, because bytes before moov keep their
        // place.
        m.shiftOffsets(8, moov.size, moovAt + moov.size, delta)

        val out = ByteBuffer.wrap(moov.copyOfRange(0, from) + insert + moov.copyOfRange(to, moov.size))
        out.putInt(0, moov.size + delta)
        // udta starts before the splice, so its position is the same in out.
        udta?.let { out.putInt(it, m.getInt(it) + delta) }

        val tmp = File(file.parentFile, "${file.name}.tmp")
        FileInputStream(file).channel.use { src ->
            FileOutputStream(tmp).channel.use { dst ->
                src.transferTo(0, moovAt, dst)
                dst.write(out)
                src.transferTo(moovAt + moov.size, src.size() - moovAt - moov.size, dst)
            }
        }
        tmp.renameTo(file)
    }

    /** Moves every chunk offset at or past [end] by [delta], in the boxes within [from, to). */
    private fun ByteBuffer.shiftOffsets(from: Int, to: Int, end: Long, delta: Int) {
        for (p in boxes(from, to)) {
            // stco and co64 keep an entry count after the 4-byte version and flags, with the
            // entries starting at byte 16; stco entries are unsigned 32-bit.
            when (getInt(p + 4)) {
                in CONTAINERS -> shiftOffsets(p + 8, p + getInt(p), end, delta)
                STCO -> repeat(getInt(p + 12)) {
                    val at = p + 16 + 4 * it
                    val offset = getInt(at).toLong() and 0xffffffffL
                    if (offset >= end) putInt(at, (offset + delta).toInt())
                }
                CO64 -> repeat(getInt(p + 12)) {
                    val at = p + 16 + 8 * it
                    if (getLong(at) >= end) putLong(at, getLong(at) + delta)
                }
            }
        }
    }

    /**
     * Lists the start positions of sibling boxes in [from, to), stepping by each box's 32-bit
     * size, and stops once fewer than 8 bytes remain.
     */
    private fun ByteBuffer.boxes(from: Int, to: Int): List<Int> = buildList {
        var p = from
        while (p + 8 <= to) {
            add(p)
            p += getInt(p)
        }
    }

    private fun box(type: Int, payload: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + payload.size).putInt(8 + payload.size).putInt(type).put(payload).array()

    private fun type(name: String): Int = ByteBuffer.wrap(name.toByteArray(Charsets.ISO_8859_1)).int
}
