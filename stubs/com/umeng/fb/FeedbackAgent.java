// Stand-in for Umeng's FeedbackAgent, a plain one: opens FeedbackActivity, where the user types
// feedback that is kept on the device.
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context c) {
		context = c;
	}

	/** There is no feedback server to fetch replies from. */
	public void sync() {
		Log.d("FeedbackAgent", "sync: " + FeedbackActivity.kept(context).size() + " kept");
	}

	public void startFeedbackActivity() {
		Intent i = new Intent(context, FeedbackActivity.class);
		if (!(context instanceof android.app.Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(i);
	}
}
