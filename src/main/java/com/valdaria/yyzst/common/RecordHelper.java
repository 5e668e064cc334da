/*
 * Captures microphone PCM with AudioRecord and streams it into a wav file from a background
 * thread. startRecord opens the recorder and starts the thread. clearRecord flips the flag that
 * the loop polls. stopRecord then joins until the header is patched and the file is closed, so
 * clearRecord must come first or stopRecord waits for ever. wavHeader builds the 44-byte header
 * from the final data length.
 */
package com.valdaria.yyzst.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone (16 kHz, mono, 16 bit PCM) into a wav file on its own thread. One wav per
 * key and user, in the folder given to setFilePath.
 */
public class RecordHelper {

    private static final int SAMPLE_RATE = 16000;
    private static String filePath;

    private String wavPath;
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Volatile so that the loop on the recording thread sees the write clearRecord makes from
     * another thread.
     */
    private volatile boolean isRecording;

    public static void setFilePath(String path) {
        filePath = path;
    }

    public static String getWavPath(String key, String uname) {
        // For key "a1" and uname "bob" this gives a1_bob.wav inside the folder set by setFilePath.
        return new File(filePath, key + "_" + uname + ".wav").getPath();
    }

    public RecordHelper(Context context, Handler handler, String key, String uname) {
        this(context, handler, getWavPath(key, uname));
    }

    public RecordHelper(Context context, Handler handler, String wavPath) {
        this.wavPath = wavPath;
    }

    public void startRecord() {
        // The smallest buffer the device accepts for this format; the loop reads chunks of this
        // size.
        final int bufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
        isRecording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new File(wavPath).getParentFile().mkdirs();
                    RandomAccessFile wav = new RandomAccessFile(wavPath, "rw");
                    // Truncates a previous take with the same name, so no tail of an older, longer
                    // recording survives.
                    wav.setLength(0);
                    // The header is written last, once the data length is known.
                    wav.write(new byte[44]);
                    byte[] buf = new byte[bufSize];
                    int dataLen = 0;
                    audioRecord.startRecording();
                    while (isRecording) {
                        // read may return fewer bytes than asked, or a negative code; only
                        // positive counts are written and added to dataLen.
                        int n = audioRecord.read(buf, 0, buf.length);
                        if (n > 0) {
                            wav.write(buf, 0, n);
                            dataLen += n;
                        }
                    }
                    audioRecord.stop();
                    wav.seek(0);
                    wav.write(wavHeader(dataLen));
                    wav.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after both success and failure, so the recorder is freed either way.
                audioRecord.release();
            }
        });
        recordThread.start();
    }

    /**
     * Ends the capture; the recording thread then completes the wav.
     */
    public void clearRecord() {
        isRecording = false;
    }

    /**
     * Waits until the recording thread has written the wav's header and closed it.
     */
    public void stopRecord() {
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static byte[] wavHeader(int dataLen) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: one second (32000 data bytes) gives 36 + 32000
        // = 32036.
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes());
        // PCM format 1, one channel, a byte rate of 16000 × 2 = 32000 per second, a block align of
        // 2 bytes and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataLen);
        return b.array();
    }
}
