// Stand-in for the EaseMob chat SDK's VoiceRecorder: records the microphone (16-bit mono PCM at
// 8 kHz through AudioRecord) into a WAV file in the app's cache for a voice message.
package com.easemob.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class VoiceRecorder {
	private static final int RATE = 8000;
	private final Handler handler;
	private volatile boolean recording;
	private Thread worker;
	private File file;
	private long startTime;
	private volatile boolean failed;

	/** handler gets a message (what = 0..13, the sound level) while recording. */
	public VoiceRecorder(Handler handler) {
		this.handler = handler;
	}

	/** Starts recording for a message to toUser; answers the file path, or null if it cannot. */
	public String startRecording(String toUser, Context c) {
		discardRecording();
		final int bufSize = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 1600);
		final AudioRecord rec;
		try {
			rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufSize);
			rec.startRecording();
		} catch (Exception e) {
			return null;
		}
		startTime = System.currentTimeMillis();
		file = new File(c.getCacheDir(), getVoiceFileName(toUser));
		final File f = file;
		failed = false;
		recording = true;
		worker = new Thread("VoiceRecorder") {
			public void run() {
				byte[] buf = new byte[bufSize];
				try {
					FileOutputStream out = new FileOutputStream(f);
					out.write(new byte[44]);
					long written = 0;
					while (recording) {
						int n = rec.read(buf, 0, buf.length);
						if (n < 0) {
							failed = true;
							break;
						}
						out.write(buf, 0, n);
						written += n;
						// Never ahead of the clock (2 bytes a sample), even when read does not block.
						long ahead = written / (RATE * 2 / 1000) - (System.currentTimeMillis() - startTime);
						if (ahead > 0) {
							Thread.sleep(ahead);
						}
						if (handler != null) {
							handler.sendEmptyMessage(level(buf, n));
						}
					}
					out.close();
					writeHeader(f);
				} catch (IOException e) {
					failed = true;
				} catch (InterruptedException e) {
					failed = true;
				} finally {
					rec.stop();
					rec.release();
				}
			}
		};
		worker.start();
		return file.getAbsolutePath();
	}

	public boolean isRecording() {
		return recording;
	}

	public void discardRecording() {
		stop();
		if (file != null) {
			file.delete();
		}
	}

	/** Stops and answers the length in seconds; -1011 when nothing could be recorded or none is running. */
	public int stopRecoding() {
		if (!recording) {
			return -1011;
		}
		stop();
		if (failed || file.length() <= 44) {
			file.delete();
			return -1011;
		}
		return (int) ((System.currentTimeMillis() - startTime) / 1000);
	}

	public String getVoiceFilePath() {
		return file == null ? null : file.getAbsolutePath();
	}

	public String getVoiceFileName(String userId) {
		return userId + "_" + startTime + ".wav";
	}

	private void stop() {
		recording = false;
		Thread w = worker;
		worker = null;
		if (w != null) {
			try {
				w.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static int level(byte[] b, int n) {
		int max = 0;
		for (int i = 0; i + 1 < n; i += 2) {
			max = Math.max(max, Math.abs((short) ((b[i] & 0xff) | (b[i + 1] << 8))));
		}
		return Math.min(13, max * 14 / 32768);
	}

	private static void writeHeader(File f) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		int data = (int) f.length() - 44;
		raf.writeBytes("RIFF");
		raf.writeInt(Integer.reverseBytes(36 + data));
		raf.writeBytes("WAVEfmt ");
		raf.writeInt(Integer.reverseBytes(16));
		raf.writeShort(Short.reverseBytes((short) 1));
		raf.writeShort(Short.reverseBytes((short) 1));
		raf.writeInt(Integer.reverseBytes(RATE));
		raf.writeInt(Integer.reverseBytes(RATE * 2));
		raf.writeShort(Short.reverseBytes((short) 2));
		raf.writeShort(Short.reverseBytes((short) 16));
		raf.writeBytes("data");
		raf.writeInt(Integer.reverseBytes(data));
		raf.close();
	}
}
