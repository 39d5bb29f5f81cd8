package com.pellaro.aoao.core.element;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pellaro.aoao.core.json.JsonUser;

public class UserBtn extends FrameLayout {
	public static boolean hasYrqlLikeMe = false;
	private JsonUser user;

	public interface ClickHandler {
		void onClick();

		void onDoubleClick();
	}

	public UserBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUser(JsonUser u) {
		user = u;
	}

	public JsonUser getUser() {
		return user;
	}

	public void RefreshImage() {
	}

	public void showYrqlLoveTick() {
	}

	public void setMsgNum(String num) {
	}
}
