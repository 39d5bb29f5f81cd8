package com.pellaro.aoao.core.element;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.activity.BaseActivity;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.myapi.YrqlApi;

/**
 * The body of the dialogs that end a couple: a text and, when scoreable, stars and tags for the
 * partner. doYrqlScore sends what the last body got.
 */
public class YrqlScorer {
	private static final String[] SCORE_TAGS = { "幽默", "温柔", "体贴", "真诚", "浪漫", "有趣", "高冷", "话痨" };

	private static JsonUser scoreUser;
	private static ColoredRatingBar ratingBar;
	private static TagSelector tagSelector;

	public static View getCmmCntView(BaseActivity a, JsonUser user, String text, boolean scoreable) {
		View cntView = LayoutInflater.from(a).inflate(R.layout.win_yrql_ask_if_keep, null);
		((TextView) cntView.findViewById(R.id.winYrqlIfKeepTxt)).setText(text);
		scoreUser = scoreable ? user : null;
		if (scoreable) {
			ratingBar = (ColoredRatingBar) cntView.findViewById(R.id.winYrqlIfKeepRatingBar);
			tagSelector = new TagSelector(a, SCORE_TAGS);
			((ViewGroup) cntView.findViewById(R.id.winYrqlTagsList)).addView(tagSelector.getContentView(null));
		} else {
			cntView.findViewById(R.id.winYrqlIfKeepAskCnt).setVisibility(View.GONE);
		}
		return cntView;
	}

	/**
	 * Sends the score (two points a star, 0 to 10) and the tags. Nothing is sent when the last body
	 * was not scoreable, was for another user, or got neither stars nor tags; each body is sent
	 * once.
	 */
	public static void doYrqlScore(JsonUser user, String action) {
		if (scoreUser == null || !scoreUser.getUserId().equals(user.getUserId())) {
			return;
		}
		scoreUser = null;
		int score = (int) (ratingBar.getRating() * 2);
		String tags = tagSelector.getResultStr();
		if (score > 0 || tags.length() > 0) {
			YrqlApi.doYrqlScore(user.getUserId(), "" + score, tags, action, null);
		}
	}
}
