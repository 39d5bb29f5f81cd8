/*
 * A grid button bound to one JsonUser. Its views are found in onFinishInflate, so setUser and
 * setMsgNum need inflation to have finished. Each click is timed against the previous one to tell
 * single clicks from double clicks. A user with a ClickHandler gets those calls; otherwise the
 * chat page opens. Clicks before setUser are ignored.
 */
package com.pellaro.aoao.core.element;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.utils.ImageUtil;

/**
 * 主界面九宫格中的一个按钮（el_user_btn的根）：好友、恋爱君、一日情侣、网页应用等。
 * 有ClickHandler的按钮交给它处理，其余打开与该好友的聊天。
 */
public class UserBtn extends FrameLayout {
	public static boolean hasYrqlLikeMe = false;
	/**
	 * Two clicks less than 400 ms apart count as a double click.
	 */
	private static final long DOUBLE_CLICK_TIME = 400;
	private JsonUser user;
	private ImageView usrBtnImage;
	private TextView usrBtnUsrName, usrBtnMsgCount;
	private long lastClickTime = 0;

	public interface ClickHandler {
		void onClick();

		void onDoubleClick();
	}

	public UserBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBtnClick();
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		usrBtnImage = (ImageView) findViewById(R.id.usrBtnImage);
		usrBtnUsrName = (TextView) findViewById(R.id.usrBtnUsrName);
		usrBtnMsgCount = (TextView) findViewById(R.id.usrBtnMsgCount);
	}

	private void onBtnClick() {
		if (user == null) {
			return;
		}
		long now = System.currentTimeMillis();
		boolean isDouble = now - lastClickTime < DOUBLE_CLICK_TIME;
		// Resetting to 0 after a double makes a third quick click single again. Clicks at 1000,
		// 1200 and 1300 ms give single, double, single.
		lastClickTime = isDouble ? 0 : now;
		ClickHandler handler = user.getClickHanlder();
		// The first tap of a double has already called onClick, so a handler sees onClick and then
		// onDoubleClick. Without a handler, every click opens the chat, a double included.
		if (handler == null) {
			Core.showChatPage(Core.mainActivity, user);
		} else if (isDouble) {
			handler.onDoubleClick();
		} else {
			handler.onClick();
		}
	}

	public void setUser(JsonUser u) {
		user = u;
		// 红色名字是一日情侣，黑色是永久好友
		usrBtnUsrName.setTextColor(u.isYrql() ? Color.RED : Color.BLACK);
	}

	public JsonUser getUser() {
		return user;
	}

	public void RefreshImage() {
		if (user != null) {
			ImageUtil.displayImage(usrBtnImage, user, 0);
		}
	}

	/**
	 * 有人喜欢我时，一日情侣按钮换成红心
	 */
	public void showYrqlLoveTick() {
		if (user != null) {
			// Replaces the user's image with the heart drawable, then redraws it.
			user.imageSrc = R.drawable.btn_yrql_love;
			RefreshImage();
		}
	}

	public void setMsgNum(String num) {
		usrBtnMsgCount.setText(num);
		// The count is hidden when it is null, empty or "0".
		usrBtnMsgCount.setVisibility(TextUtils.isEmpty(num) || "0".equals(num) ? View.GONE : View.VISIBLE);
	}
}
