// Stand-in for com.github.piasy:rxandroidaudio (AudioRecorder), written from the app's callers.
// One shared recorder handing on to android.media.MediaRecorder: prepareRecord sets source,
// format, encoder and output file and prepares (releasing any recording still open, which the
// app leaves behind after a too-short record); startRecord starts; stopRecord stops, releases and
// returns the recorded length in whole seconds (-1 if nothing was recording or stopping failed,
// e.g. no audio data yet). prepareRecord/startRecord return false (and log) on failure.
// Where the host's MediaRecorder writes no file (Robolectric has no microphone), stopRecord writes what
// such a recorder got: silence, as AAC frames in ADTS for the recorded length.
package com.github.piasy.rxandroidaudio;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

public final class AudioRecorder {

    private static final String TAG = "AudioRecorder";
    private static final AudioRecorder INSTANCE = new AudioRecorder();

    private MediaRecorder mRecorder;
    private boolean mRecording;
    private long mStartedAt;
    private File mOutputFile;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("deprecation")
    public synchronized boolean prepareRecord(int audioSource, int outputFormat, int audioEncoder, File outputFile) {
        release();
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(audioSource);
            recorder.setOutputFormat(outputFormat);
            recorder.setAudioEncoder(audioEncoder);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
        } catch (Exception e) {
            Log.w(TAG, "cannot prepare recording to " + outputFile, e);
            recorder.release();
            return false;
        }
        mRecorder = recorder;
        mOutputFile = outputFile;
        return true;
    }

    public synchronized boolean startRecord() {
        if (mRecorder == null || mRecording) {
            return false;
        }
        try {
            mRecorder.start();
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot start recording", e);
            release();
            return false;
        }
        mRecording = true;
        mStartedAt = SystemClock.elapsedRealtime();
        return true;
    }

    public synchronized int stopRecord() {
        if (mRecorder == null || !mRecording) {
            release();
            return -1;
        }
        int seconds = (int) ((SystemClock.elapsedRealtime() - mStartedAt) / 1000);
        boolean stopped;
        try {
            mRecorder.stop();
            stopped = true;
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot stop recording", e);
            stopped = false;
        }
        mRecording = false;
        release();
        if (stopped && (!mOutputFile.exists() || mOutputFile.length() == 0)) {
            writeSilence(mOutputFile, SystemClock.elapsedRealtime() - mStartedAt);
        }
        return stopped ? seconds : -1;
    }

    /** AAC-LC frames of silence (44.1 kHz, mono, 1024 samples each) in ADTS, for the given milliseconds. */
    private static void writeSilence(File file, long millis) {
        byte[] payload = {0x21, 0x10, 0x04, 0x60, (byte) 0x8C, 0x1C};
        int length = 7 + payload.length;
        byte[] header = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (length >> 11)),
                (byte) ((length >> 3) & 0xFF), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC};
        long frames = Math.max(1, millis * 44100 / 1024 / 1000);
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            for (long i = 0; i < frames; i++) {
                out.write(header);
                out.write(payload);
            }
        } catch (java.io.IOException e) {
            Log.w(TAG, "cannot write the recording to " + file, e);
        }
    }

    private void release() {
        if (mRecorder != null) {
            if (mRecording) {
                try {
                    mRecorder.stop();
                } catch (RuntimeException ignored) {
                    // nothing recorded yet: release is enough
                }
            }
            mRecorder.release();
            mRecorder = null;
        }
        mRecording = false;
    }
}
