// Stand-in for Umeng's feedback screen, a plain one: the messages kept so far, a box to type a new
// one and a button that keeps it (SharedPreferences "umeng_feedback").
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends Activity {
	private TextView list;
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		list = new TextView(this);
		input = new EditText(this);
		input.setHint("请输入您的反馈");
		Button send = new Button(this);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = input.getText().toString().trim();
				if (!TextUtils.isEmpty(text)) {
					List<String> all = kept(FeedbackActivity.this);
					all.add(text);
					prefs(FeedbackActivity.this).edit().putString("messages", new JSONArray(all).toString()).commit();
					input.setText("");
					show();
				}
			}
		});
		root.addView(list);
		root.addView(input);
		root.addView(send);
		setContentView(root);
		show();
	}

	private void show() {
		list.setText(TextUtils.join("\n", kept(this)));
	}

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
	}

	/** The feedback messages kept so far, oldest first. */
	public static List<String> kept(Context c) {
		List<String> rsl = new ArrayList<String>();
		try {
			JSONArray arr = new JSONArray(prefs(c).getString("messages", "[]"));
			for (int i = 0; i < arr.length(); i++) {
				rsl.add(arr.getString(i));
			}
		} catch (Exception e) {
		}
		return rsl;
	}
}
