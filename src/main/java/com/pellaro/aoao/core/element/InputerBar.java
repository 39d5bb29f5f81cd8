/*
 * Binds the chat screen's input controls, found by id on the activity, and turns their clicks into
 * OutputListener calls. initView must run after the activity's content is set and before any other
 * method, because it fills every view field and the input manager. The bar switches among
 * keyboard, voice and camera modes by changing visibilities, and onHideKeyboad closes the face and
 * more panels whenever another action starts. The sticker pager gets a single grid page, and a tap
 * on it sends the sticker package name and a 1-based id.
 */
package com.pellaro.aoao.core.element;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.adapter.ExpressionAdapter;
import com.pellaro.aoao.core.adapter.ExpressionPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat's input bar (layout chat_inputer_bar): text with emoticons, press-to-speak, stickers,
 * and the more panel (camera, picture, game). What the user sends goes to the OutputListener.
 */
public class InputerBar implements View.OnClickListener {
	private static final String STICKER_NAME = "white_bear";
	private static final int STICKER_COUNT = 24;
	private static final int EXPRESSION_COUNT = 58;

	/**
	 * Implemented by the screen that hosts the bar; it does the sending and the camera control,
	 * and it supplies the chat partner's id.
	 */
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

	private Activity activity;
	private OutputListener listener;
	private InputMethodManager inputManager;
	private View barBottom, buttonSetModeVoice, buttonSetModeKeyboard, buttonPressToSpeak, edittextLayout;
	private View buttonMore, buttonSend, buttonTakePic, faceContainer, btnContainer;
	private EditText editText;
	private ViewPager stickerPager;

	public InputerBar(Activity a, OutputListener l) {
		activity = a;
		listener = l;
	}

	/**
	 * Every later call depends on the fields looked up here, so this must run once the chat layout
	 * is on the activity.
	 */
	public void initView() {
		inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		barBottom = activity.findViewById(R.id.rl_bottom);
		buttonSetModeVoice = activity.findViewById(R.id.btn_set_mode_voice);
		buttonSetModeKeyboard = activity.findViewById(R.id.btn_set_mode_keyboard);
		buttonPressToSpeak = activity.findViewById(R.id.btn_press_to_speak);
		edittextLayout = activity.findViewById(R.id.edittext_layout);
		editText = (EditText) activity.findViewById(R.id.et_sendmessage);
		buttonMore = activity.findViewById(R.id.btn_more);
		buttonSend = activity.findViewById(R.id.btn_send);
		buttonTakePic = activity.findViewById(R.id.btn_press_to_take_pic);
		btnContainer = activity.findViewById(R.id.ll_btn_container);
		faceContainer = activity.findViewById(R.id.ll_face_container);
		// The sticker pager is looked up before the emoticon panel brings its own vPager, and stays in
		// front of it.
		stickerPager = (ViewPager) activity.findViewById(R.id.vPager);
		// The emoticon panel is built into faceContainer with the edit text and the emoticon
		// button, and no reference to it is kept here.
		new EmotionsPanel(activity, (FrameLayout) faceContainer, editText,
				activity.findViewById(R.id.iv_emoticons_normal), inputManager);
		((View) stickerPager.getParent()).bringToFront();
		// The pager gets a list with only one page, which holds all the stickers.
		stickerPager.setAdapter(new ExpressionPagerAdapter(getStickerPages()));

		// Each of these ids is routed to onClick. A tap on the edit text itself closes the panels,
		// so they don't sit under the keyboard.
		int[] ids = { R.id.btn_set_mode_voice, R.id.btn_set_mode_keyboard, R.id.btn_more, R.id.btn_send,
				R.id.btn_press_to_take_pic, R.id.btn_set_mode_camera, R.id.btn_picture, R.id.btn_game,
				R.id.expressionBtn1, R.id.expressionBtn2, R.id.et_sendmessage };
		for (int id : ids) {
			activity.findViewById(id).setOnClickListener(this);
		}
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Send shows only while there is text; otherwise the more button does.
				buttonSend.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
				buttonMore.setVisibility(TextUtils.isEmpty(s) ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Builds the names white_bear_1 to white_bear_24 from STICKER_NAME and STICKER_COUNT and shows
	 * them in one expanding grid.
	 */
	private List<View> getStickerPages() {
		View page = View.inflate(activity, R.layout.expression_gridview, null);
		ExpandGridView gv = (ExpandGridView) page.findViewById(R.id.gridview);
		List<String> names = new ArrayList<String>();
		for (int i = 1; i <= STICKER_COUNT; i++) {
			names.add(STICKER_NAME + "_" + i);
		}
		gv.setAdapter(new ExpressionAdapter(activity, 1, names));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position starts at 0, so adding 1 matches the name suffix: the first cell,
				// position 0, sends id "1" for white_bear_1.
				listener.onSendSticker(STICKER_NAME, "" + (position + 1));
			}
		});
		List<View> pages = new ArrayList<View>();
		pages.add(page);
		return pages;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_set_mode_voice) {
			setModeVoice();
		} else if (id == R.id.btn_set_mode_keyboard) {
			setModeKeyboard(v);
		} else if (id == R.id.btn_send) {
			// Sends the text as it is, then clears the field. Clearing fires the text watcher,
			// which hides send and shows more again.
			listener.onSendText(editText.getText().toString());
			editText.setText("");
		} else if (id == R.id.btn_more) {
			// Visibility is read before onHideKeyboad hides the container, which makes the button
			// a toggle: a tap while the panel is open leaves it closed.
			boolean show = btnContainer.getVisibility() != View.VISIBLE;
			onHideKeyboad();
			if (show) {
				// The keyboard is hidden before the more panel shows, so the two don't compete for
				// the space below the bar.
				hideKeyboard();
				btnContainer.setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.btn_press_to_take_pic) {
			listener.onSendImage();
		} else if (id == R.id.btn_set_mode_camera) {
			setModeCamera(v);
		} else if (id == R.id.btn_picture) {
			onHideKeyboad();
			listener.onPickPicture();
		} else if (id == R.id.btn_game) {
			onHideKeyboad();
			listener.onInviteGame();
		} else if (id == R.id.expressionBtn1) {
			// Hiding the sticker pager uncovers the emoticon pager behind it, and expressionBtn2
			// brings the stickers back.
			stickerPager.setVisibility(View.GONE);
		} else if (id == R.id.expressionBtn2) {
			stickerPager.setVisibility(View.VISIBLE);
		} else if (id == R.id.et_sendmessage) {
			onHideKeyboad();
		}
	}

	private void setModeVoice() {
		hideKeyboard();
		onHideKeyboad();
		edittextLayout.setVisibility(View.GONE);
		buttonSetModeVoice.setVisibility(View.GONE);
		buttonSetModeKeyboard.setVisibility(View.VISIBLE);
		buttonPressToSpeak.setVisibility(View.VISIBLE);
		// Send is hidden and more is shown whatever has been typed, because the text box is gone
		// in voice mode. setModeKeyboard restores them from the text.
		buttonSend.setVisibility(View.GONE);
		buttonMore.setVisibility(View.VISIBLE);
	}

	/** Back to typing; closes the camera if it is open. */
	public void setModeKeyboard(View v) {
		// The camera is closed first, so leaving camera mode doesn't leave it running.
		if (listener.isCameraOpen()) {
			listener.onCloseCamera();
		}
		onHideKeyboad();
		buttonTakePic.setVisibility(View.GONE);
		// barBottom comes back here because setModeCamera hides it.
		barBottom.setVisibility(View.VISIBLE);
		edittextLayout.setVisibility(View.VISIBLE);
		buttonSetModeKeyboard.setVisibility(View.GONE);
		buttonSetModeVoice.setVisibility(View.VISIBLE);
		buttonPressToSpeak.setVisibility(View.GONE);
		boolean empty = TextUtils.isEmpty(editText.getText());
		buttonSend.setVisibility(empty ? View.GONE : View.VISIBLE);
		buttonMore.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	/** Opens the camera; the bar turns into the shoot button. */
	public void setModeCamera(View v) {
		hideKeyboard();
		onHideKeyboad();
		listener.onOpenCamera();
		barBottom.setVisibility(View.GONE);
		buttonTakePic.setVisibility(View.VISIBLE);
	}

	public View getButtonPressToSpeak() {
		return buttonPressToSpeak;
	}

	/** The keyboard went away (the list was touched): the emoticon and more panels close too. */
	public void onHideKeyboad() {
		faceContainer.setVisibility(View.GONE);
		btnContainer.setVisibility(View.GONE);
	}

	private void hideKeyboard() {
		inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/** Names of the emoticon drawables, ee_1 to ee_58. */
	public static List<String> getExpressionRes() {
		// Static, so the emoticon list can be built without a bar.
		List<String> reslist = new ArrayList<String>();
		for (int i = 1; i <= EXPRESSION_COUNT; i++) {
			reslist.add("ee_" + i);
		}
		return reslist;
	}
}
