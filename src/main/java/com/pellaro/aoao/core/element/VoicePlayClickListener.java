/*
 * One listener is made per voice message row. The static playing field holds the one now sounding,
 * so at most one clip plays across all rows. A click first stops whatever plays; if that was the
 * same message, the click ends there, which makes it a toggle. Otherwise it prepares a
 * MediaPlayer, starts it with an animated icon and records the message id on MainActivity.
 * stopPlaying runs on completion, on another click or from PressSpeaker before recording; it
 * resets the icon, releases the player and clears the id.
 */
package com.pellaro.aoao.core.element;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.MainActivity;
import com.pellaro.aoao.core.base.G;

import java.io.File;

/**
 * Plays a voice message when its row is tapped, animating its icon; a tap on the message playing
 * stops it. One message plays at a time, and MainActivity.playMsgId names it.
 */
public class VoicePlayClickListener implements View.OnClickListener {
	/**
	 * Set only after a successful prepare, so stopPlaying always finds a prepared player and a
	 * started animation.
	 */
	private static VoicePlayClickListener playing;

	private EMMessage message;
	private ImageView voiceIconView;
	private Activity activity;
	private boolean isFromMe;
	private MediaPlayer mediaPlayer;
	private AnimationDrawable voiceAnimation;

	public VoicePlayClickListener(EMMessage message, ImageView v, ImageView iv_read_status, BaseAdapter adapter,
			Activity activity, String username) {
		this.message = message;
		this.voiceIconView = v;
		this.activity = activity;
		// Compared with the logged-in id; it picks the outgoing or incoming icon set.
		this.isFromMe = message.getFrom().equals(G.getHxId());
	}

	@Override
	public void onClick(View v) {
		if (playing != null) {
			// Message ids are compared rather than instances, so a new listener made for the same
			// message still counts as the same.
			boolean same = playing.message.getMsgId().equals(message.getMsgId());
			stopPlaying();
			if (same) {
				return;
			}
		}
		// Our own clip plays from its file; a received one from the file store.
		VoiceMessageBody body = (VoiceMessageBody) message.getBody();
		String path = body.getLocalUrl();
		// The local path is used only when it names an existing file; otherwise the remote url is
		// played.
		if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
			path = body.getRemoteUrl();
		}
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			// prepare blocks until the source is ready. On failure the player is released and a
			// toast shown, and playing stays null from the stop above.
			mediaPlayer.prepare();
		} catch (Exception e) {
			mediaPlayer.release();
			Toast.makeText(v.getContext(), R.string.Is_download_voice_click_later, Toast.LENGTH_SHORT).show();
			return;
		}
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlaying();
			}
		});
		playing = this;
		if (activity instanceof MainActivity) {
			((MainActivity) activity).playMsgId = message.getMsgId();
		}
		mediaPlayer.start();
		voiceIconView.setImageResource(isFromMe ? R.anim.voice_to_icon : R.anim.voice_from_icon);
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	/** Stops the message playing, if any. */
	public static void stopPlaying() {
		// The static is read and cleared first, so a second call, such as one from the completion
		// listener, returns at once.
		VoicePlayClickListener l = playing;
		if (l == null) {
			return;
		}
		playing = null;
		l.voiceAnimation.stop();
		l.voiceIconView.setImageResource(l.isFromMe ? R.drawable.chatto_voice_playing : R.drawable.chatfrom_voice_playing);
		l.mediaPlayer.stop();
		l.mediaPlayer.release();
		if (l.activity instanceof MainActivity) {
			((MainActivity) l.activity).playMsgId = null;
		}
	}
}
