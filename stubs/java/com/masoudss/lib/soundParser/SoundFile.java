package com.masoudss.lib.soundParser;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.masoudss.lib.soundParser.SoundFile (WaveformSeekBar library, not served): the
 * first audio track of a file is decoded with android.media.MediaExtractor and MediaCodec to
 * 16-bit PCM, and each frame of 1024 samples per channel gives one gain, its peak amplitude
 * (0..32768, the scale of MediaRecorder.getMaxAmplitude).
 */
public class SoundFile {
    public static final Companion Companion = new Companion();

    private static final int SAMPLES_PER_FRAME = 1024;
    private static final long TIMEOUT_US = 10000;

    private int[] frameGains;

    public int[] getFrameGains() {
        return frameGains;
    }

    public static final class Companion {
        /** Decodes the whole file at once (decode is true in every call the app makes). */
        public SoundFile create(String path, boolean decode) throws IOException {
            SoundFile soundFile = new SoundFile();
            soundFile.read(path);
            return soundFile;
        }
    }

    private void read(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + path);
            }
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            List<Integer> gains = new ArrayList<>();
            int peak = 0;
            int count = 0;
            boolean inputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (out >= 0) {
                    ShortBuffer samples = codec.getOutputBuffer(out).order(ByteOrder.nativeOrder()).asShortBuffer();
                    while (samples.hasRemaining()) {
                        peak = Math.max(peak, Math.abs(samples.get()));
                        if (++count == SAMPLES_PER_FRAME * channels) {
                            gains.add(peak);
                            peak = 0;
                            count = 0;
                        }
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            if (count > 0) {
                gains.add(peak);
            }
            frameGains = new int[gains.size()];
            for (int i = 0; i < frameGains.length; i++) {
                frameGains[i] = gains.get(i);
            }
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }
}
