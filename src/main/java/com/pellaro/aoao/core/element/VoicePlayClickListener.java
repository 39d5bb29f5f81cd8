package com.pellaro.aoao.core.element;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.easemob.chat.EMMessage;

public class VoicePlayClickListener implements View.OnClickListener {

	public VoicePlayClickListener(EMMessage message, ImageView v, ImageView iv_read_status, BaseAdapter adapter,
			Activity activity, String username) {
	}

	@Override
	public void onClick(View v) {
	}
}
