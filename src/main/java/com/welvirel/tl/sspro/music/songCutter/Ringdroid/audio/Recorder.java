/*
 * Captures microphone sound into a growing in-memory array of 16-bit samples, then cuts a range of
 * 1024-sample frames out of it and saves that range as WAV or as AAC in an MP4 container.
 * startRecording builds the instance and fills it, and the listener decides when capture ends.
 * writeWav and writeM4a both take the frame range through pcmBytes, which clamps it to what was
 * captured. open is separate from the recording: it only checks that a file on disk can be read as
 * sound.
 */
package com.welvirel.tl.sspro.music.songCutter.Ringdroid.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import com.welvirel.tl.ss.music.songCutter.Ringdroid.SoundFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Records 16-bit mono sound from the microphone and writes a range of its frames as an AAC (.m4a)
 * or a WAV file.
 */
public class Recorder {
    /**
     * Both startRecording and open report to this; open calls it once, with 1.0, after a
     * successful check.
     */
    public interface Listener {
        /** Called while working; returning false stops the recording. */
        boolean onProgress(double fractionComplete);
    }

    /**
     * 44100 samples per second of mono sound, so one second of sound is 88200 bytes at 2 bytes per
     * sample.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * One frame is 1024 samples, about 23 ms at 44100 Hz; frame numbers passed to the writers
     * count in these units.
     */
    private static final int SAMPLES_PER_FRAME = 1024;

    /**
     * Starts with room for one second of sound and is enlarged by append; slots past numSamples
     * hold no recorded sound.
     */
    private short[] samples = new short[SAMPLE_RATE];
    /**
     * The count of valid samples at the front of samples.
     */
    private int numSamples;

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumSamples() {
        return numSamples;
    }

    /**
     * Records until the listener, told the seconds recorded so far after each read, returns false.
     * Null when the microphone can't be opened.
     */
    public static Recorder startRecording(Listener listener) {
        // The buffer given to AudioRecord is at least SAMPLE_RATE * 2 bytes, one second of 16-bit
        // mono, even when the platform minimum is smaller.
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, SAMPLE_RATE * 2));
        // A microphone that is missing or already in use leaves the AudioRecord uninitialized; it
        // is released before null is returned.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return null;
        }
        Recorder recorder = new Recorder();
        short[] chunk = new short[SAMPLES_PER_FRAME];
        audioRecord.startRecording();
        try {
            // The listener is asked before every read, with seconds so far: after 44 reads of 1024
            // samples it gets 45056 / 44100, about 1.02.
            while (listener.onProgress((double) recorder.numSamples / SAMPLE_RATE)) {
                int read = audioRecord.read(chunk, 0, chunk.length);
                // A negative count is an AudioRecord error code, which ends the capture; the
                // samples read before it are kept.
                if (read < 0) {
                    break;
                }
                recorder.append(chunk, read);
            }
        } finally {
            // In finally, so the microphone is stopped and released even if the listener throws.
            audioRecord.stop();
            audioRecord.release();
        }
        return recorder;
    }

    /**
     * Grows by doubling, or to the exact need when that is larger: with 44100 slots, 44000 used
     * and 1024 incoming, the array grows to 88200.
     */
    private void append(short[] chunk, int count) {
        if (numSamples + count > samples.length) {
            samples = Arrays.copyOf(samples, Math.max(samples.length * 2, numSamples + count));
        }
        System.arraycopy(chunk, 0, samples, numSamples, count);
        numSamples += count;
    }

    /** The samples of frames [startFrame, startFrame + numFrames), cut to what was recorded. */
    private ByteBuffer pcmBytes(int startFrame, int numFrames) {
        // Frame bounds become sample bounds and are clamped to numSamples: with 3000 samples,
        // frames 2 to 5 give samples 2048 to 3000, and a start past the end gives an empty buffer.
        int from = Math.min(numSamples, startFrame * SAMPLES_PER_FRAME);
        int to = Math.min(numSamples, (startFrame + numFrames) * SAMPLES_PER_FRAME);
        ByteBuffer bytes = ByteBuffer.allocate((to - from) * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = from; i < to; i++) {
            bytes.putShort(samples[i]);
        }
        // flip sets position to 0 and limit to the byte count, so remaining() is the exact PCM
        // length the writers use.
        bytes.flip();
        return bytes;
    }

    public void writeWav(File outputFile, int startFrame, int numFrames) throws IOException {
        ByteBuffer pcm = pcmBytes(startFrame, numFrames);
        try (OutputStream out = new FileOutputStream(outputFile)) {
            // The header is sized from the PCM byte count and says one channel at SAMPLE_RATE.
            out.write(SoundFile.wavHeader(SAMPLE_RATE, 1, pcm.remaining()));
            out.write(pcm.array(), 0, pcm.remaining());
        }
    }

    /** Encodes the frames to AAC in an MP4 container; throws when the device has no AAC encoder. */
    public void writeM4a(File outputFile, int startFrame, int numFrames) throws IOException {
        // Mono AAC-LC at 64 kbit/s; the encoder search runs before any file is opened, so a
        // missing encoder leaves no output file.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        String encoderName = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
        if (encoderName == null) {
            throw new IOException("No AAC encoder");
        }
        ByteBuffer pcm = pcmBytes(startFrame, numFrames);
        MediaCodec codec = MediaCodec.createByCodecName(encoderName);
        MediaMuxer muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Stays -1 until the encoder reports its output format; the muxer is started only then.
        int track = -1;
        long presentedBytes = 0;
        boolean inputDone = false;
        try {
            while (true) {
                if (!inputDone) {
                    // Waits at most 10 ms for an input buffer, so the loop keeps draining output
                    // while input is blocked.
                    int inIndex = codec.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inIndex);
                        int size = Math.min(input.remaining(), pcm.remaining());
                        input.put(pcm.array(), pcm.position(), size);
                        pcm.position(pcm.position() + size);
                        // Timestamp from the bytes already queued: 88200 bytes is 44100 samples,
                        // which gives 1,000,000 µs.
                        long timeUs = presentedBytes / 2 * 1000000L / SAMPLE_RATE;
                        presentedBytes += size;
                        // The buffer that takes the last PCM bytes carries END_OF_STREAM; with an
                        // empty range the first buffer queues 0 bytes and ends the stream at once.
                        inputDone = !pcm.hasRemaining();
                        codec.queueInputBuffer(inIndex, 0, size, timeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, 10000);
                // The encoder sends this once before its first output buffer, and the track can
                // only be added to the muxer here.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (outIndex >= 0) {
                    // Codec config data is already in the output format given to addTrack, so such
                    // buffers and empty ones are released without writing.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(outIndex), info);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    // Output ends when the encoder passes the END_OF_STREAM flag queued with the
                    // last input.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } finally {
            codec.stop();
            codec.release();
            // Only a started muxer is stopped; track is 0 or more only after muxer.start().
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
        }
    }

    /**
     * Reads the file at path back, throwing when it is not a readable sound: WAV and MP3 through
     * SoundFile, other kinds by finding an audio track in them.
     */
    public static void open(String path, Listener listener) throws IOException {
        // The extension test ignores case, so "SONG.WAV" goes to SoundFile like "song.wav".
        String lower = path.toLowerCase();
        if (lower.endsWith(".wav") || lower.endsWith(".mp3")) {
            SoundFile.create(path);
        } else {
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
                boolean audio = false;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    // Any track whose MIME type starts with "audio/" is enough; a file with video
                    // and sound passes.
                    audio |= mime != null && mime.startsWith("audio/");
                }
                if (!audio) {
                    throw new IOException("No audio track in " + path);
                }
            } finally {
                extractor.release();
            }
        }
        // Reached only when no exception was thrown above, so the listener hears nothing about a
        // failed check.
        listener.onProgress(1.0);
    }
}
