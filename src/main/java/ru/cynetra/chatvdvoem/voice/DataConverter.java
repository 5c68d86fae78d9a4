package ru.cynetra.chatvdvoem.voice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Packs the voice message peaks into a byte array for the database BLOB and back, four
 * little-endian bytes per value (the order of Utils.intToBytes).
 */
public class DataConverter {
    /**
     * Example: {1, 256} becomes 01 00 00 00 00 01 00 00.
     */
    public static byte[] convert(int[] peaks) {
        ByteBuffer buffer = ByteBuffer.allocate(peaks.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asIntBuffer().put(peaks);
        return buffer.array();
    }

    public static int[] convert(byte[] data) {
        // Trailing bytes that do not fill a whole int are dropped. Example: 10 bytes give 2 peaks.
        int[] peaks = new int[data.length / 4];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(peaks);
        return peaks;
    }
}
