/*
 * Captures microphone audio in one of two ways and passes the bytes to native code through
 * DemoRenderer.nativeSendRecordData. The start/stop pair records AMR-NB into temp.amr under the
 * resource path, and stop reads the whole file back. The blocking record loop instead samples raw
 * 8 kHz mono PCM and keeps 8 bits per sample. It runs until stop sets the shared isStop flag from
 * another thread or until MAXLEN milliseconds pass.
 */
package com.calnetec.templegate;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {

    private MediaRecorder recorder;
    /**
     * Cap on the record loop in milliseconds, so it ends after about 20 seconds.
     */
    private static final int MAXLEN = 20000;
    /**
     * Volatile so a stop call on another thread is seen by the running record loop.
     */
    private volatile boolean isStop;

    public void start() throws IOException {
        killMediaRecorder();
        // Kept in outpath because stop reopens the same file after the recorder has finished
        // writing it.
        outpath = Bridge.getResPath(BaseActivity.RES_PATH_NAME) + "temp.amr";
        File outFile = new File(outpath);
        if (outFile.exists()) {
            outFile.delete();
        }
        this.recorder = new MediaRecorder();

        this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        this.recorder.setOutputFile(outpath);
        recorder.prepare();
        recorder.start();
    }

    private void killMediaRecorder() {
        if (this.recorder != null) {
            this.recorder.release();
        }
    }
    String outpath;

    /**
     * The file is only read and sent when start created a recorder, so stop before start just sets
     * the flag.
     */
    public void stop() throws IOException {
        isStop = true;
        if (this.recorder != null) {
            this.recorder.stop();
            this.recorder.release();
            this.recorder = null;

            FileInputStream fis = new FileInputStream(outpath);
            byte data[];
            try {
                data = new byte[fis.available()];
                fis.read(data);
            } finally {
                fis.close();
            }
            DemoRenderer.nativeSendRecordData(data);
        }
    }

    public void record() {
        System.out.println("------------start record-------------------");
        isStop = false;
        AudioRecord audioRecord = null;
        try {
            int frequency = 8000;
            int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;


            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
            System.out.println("minibuffersize = " + bufferSize);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);
            short[] buffer = new short[bufferSize];
            audioRecord.startRecording();



            long bt = System.currentTimeMillis();
            long endt = bt + MAXLEN;
            // bt is refreshed before each read, so one read of up to bufferSize samples can still
            // run past the deadline.
            while (!isStop && bt < endt) {
                bt = System.currentTimeMillis();
                int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
                for (int i = 0; i < bufferReadResult; i++)
                    dos.writeByte(((buffer[i] + 0x8000) & 0x0FFFF) >>> 8);


            }
            // A copy of the 8-bit samples is written to test.bin in the resource folder before the
            // same bytes go to native code.
            FileOutputStream fos = new FileOutputStream(Bridge.getResPath(BaseActivity.RES_PATH_NAME) + "test.bin");
            byte data[] = bos.toByteArray();
            fos.write(data);
            fos.close();
            audioRecord.stop();
            System.out.println("-----------------stop record-------------------");
            DemoRenderer.nativeSendRecordData(data);

            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }

}
