package com.pellaro.aoao.core.element;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.util.VoiceRecorder;
import com.pellaro.aoao.core.R;

/**
 * Press-to-speak recorder of the chat screen: shows the recording box (recording_container) with the
 * microphone level while the button is held. The caller stops or discards the recording on release.
 */
public class PressSpeaker {
	private static final int[] MIC_IMAGES = { R.drawable.record_animate_01, R.drawable.record_animate_02,
			R.drawable.record_animate_03, R.drawable.record_animate_04, R.drawable.record_animate_05,
			R.drawable.record_animate_06, R.drawable.record_animate_07, R.drawable.record_animate_08,
			R.drawable.record_animate_09, R.drawable.record_animate_10, R.drawable.record_animate_11,
			R.drawable.record_animate_12, R.drawable.record_animate_13, R.drawable.record_animate_14 };

	public TextView recordingHint;
	public View recordingContainer;
	public PowerManager.WakeLock wakeLock;
	public VoiceRecorder voiceRecorder;
	private Activity activity;
	private ImageView micImage;

	public PressSpeaker(Activity a) {
		activity = a;
		recordingContainer = a.findViewById(R.id.recording_container);
		recordingHint = (TextView) a.findViewById(R.id.recording_hint);
		micImage = (ImageView) a.findViewById(R.id.mic_image);
		wakeLock = ((PowerManager) a.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "aoao:PressSpeaker");
		voiceRecorder = new VoiceRecorder(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.what is the microphone level, 0..13
				micImage.setImageResource(MIC_IMAGES[msg.what]);
			}
		});
	}

	/**
	 * Starts recording a voice message for userId; false (with a toast) when it cannot: no SD card, or
	 * the recorder does not start.
	 */
	public boolean onPressToSpeakStart(String userId) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(activity, R.string.Send_voice_need_sdcard_support, Toast.LENGTH_SHORT).show();
			return false;
		}
		VoicePlayClickListener.stopPlaying();
		wakeLock.acquire();
		recordingContainer.setVisibility(View.VISIBLE);
		recordingHint.setText(R.string.move_up_to_cancel);
		recordingHint.setBackgroundColor(Color.TRANSPARENT);
		if (voiceRecorder.startRecording(userId, activity.getApplicationContext()) == null) {
			wakeLock.release();
			recordingContainer.setVisibility(View.INVISIBLE);
			Toast.makeText(activity, R.string.recoding_fail, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
