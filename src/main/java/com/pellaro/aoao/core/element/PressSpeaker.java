package com.pellaro.aoao.core.element;

import android.app.Activity;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.easemob.util.VoiceRecorder;

public class PressSpeaker {
	public TextView recordingHint;
	public View recordingContainer;
	public PowerManager.WakeLock wakeLock;
	public VoiceRecorder voiceRecorder;

	public PressSpeaker(Activity a) {
	}

	public boolean onPressToSpeakStart(String userId) {
		return false;
	}
}
