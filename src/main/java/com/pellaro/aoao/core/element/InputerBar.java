package com.pellaro.aoao.core.element;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class InputerBar {

	public interface OutputListener {
		void onSendVoice(String filePath, String fileName, String voiceLength, boolean isResend);

		void onSendText(String text);

		void onSendImage();

		void onSendSticker(String packageName, String id);

		void onPickPicture();

		void onInviteGame();

		void onOpenCamera();

		boolean isCameraOpen();

		void onCloseCamera();

		void onToggleCamera();

		String getTargetUserId();
	}

	public InputerBar(Activity a, OutputListener l) {
	}

	public void initView() {
	}

	public void setModeKeyboard(View v) {
	}

	public void setModeCamera(View v) {
	}

	public View getButtonPressToSpeak() {
		return null;
	}

	public void onHideKeyboad() {
	}

	public static List<String> getExpressionRes() {
		return new ArrayList<String>();
	}
}
