// Stand-in for com.github.piasy:rxandroidaudio (AudioRecorder), written from the app's callers.
// One shared recorder handing on to android.media.MediaRecorder: prepareRecord sets source,
// format, encoder and output file and prepares (releasing any recording still open, which the
// app leaves behind after a too-short record); startRecord starts; stopRecord stops, releases and
// returns the recorded length in whole seconds (-1 if nothing was recording or stopping failed,
// e.g. no audio data yet). prepareRecord/startRecord return false (and log) on failure.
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
        return stopped ? seconds : -1;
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
