package com.pellaro.aoao.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.easemob.chat.EMMessage;
import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.base.ActivityCode;

/**
 * Long-press menu of a chat message: copy for a text, save for an image. The chosen action goes back
 * as the result code (2 copy, 3 save) with the message's "position"; a touch outside cancels.
 */
public class MenuActivity extends Activity {
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getIntent().getIntExtra("position", -1);
		int type = getIntent().getIntExtra("type", -1);
		setContentView(type == EMMessage.Type.IMAGE.ordinal() ? R.layout.context_menu_for_image
				: R.layout.context_menu_for_text);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void copy(View view) {
		setResult(ActivityCode.MSG_CONTEXT_MENU_COPY, new Intent().putExtra("position", position));
		finish();
	}

	public void save(View view) {
		setResult(ActivityCode.MSG_CONTEXT_MENU_SAVE, new Intent().putExtra("position", position));
		finish();
	}
}
