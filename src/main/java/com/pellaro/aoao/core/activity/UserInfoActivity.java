/*
 * Shows a user's profile and, for one's own, edits it field by field. The static open methods put
 * the user, unlock step and chat flag in static fields and then start the activity; onCreate reads
 * the user and wires every row to one click listener, and each onResume redraws through showUser.
 * Edits go from prompt or the tag selector to save, which calls the server, rebuilds the own info
 * in G, stores its JSON row and redraws. The evaluation tags are loaded with yrqlScoreTagsGet, and
 * tapping a tag sends the new shown list with yrqlScoreTagsSet; both replies go to onScoreTags.
 */
package com.pellaro.aoao.core.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.base.Attrs;
import com.pellaro.aoao.core.base.Core;
import com.pellaro.aoao.core.base.G;
import com.pellaro.aoao.core.element.ColoredRatingBar;
import com.pellaro.aoao.core.element.LineBreakLayout;
import com.pellaro.aoao.core.element.TagListView;
import com.pellaro.aoao.core.element.TagSelector;
import com.pellaro.aoao.core.json.InterfaceUser;
import com.pellaro.aoao.core.json.JsonLoginRsl;
import com.pellaro.aoao.core.json.JsonUser;
import com.pellaro.aoao.core.myapi.DmCallback;
import com.pellaro.aoao.core.myapi.UserApi;
import com.pellaro.aoao.core.utils.ImageUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile. One's own is editable; a chat partner's shows only what their couple task step
 * has unlocked.
 */
public class UserInfoActivity extends BaseActivity {
	/**
	 * Preset choices offered by the tag editor; setCreateAble lets the user add tags outside this
	 * list.
	 */
	private static final String[] MY_TAGS = { "吃货", "宅", "运动达人", "文艺", "旅行", "萌", "学霸", "音乐" };

	/**
	 * Handed from start to onCreate and showUser through static fields, so the latest open call
	 * decides what any instance shows.
	 */
	private static InterfaceUser user;
	/**
	 * As ChatActivity's unLockStep: the current task step, 100 when there is none (all unlocked).
	 */
	private static int unlockStep = 100;
	/**
	 * True only through the chat overload of open; it enables the unlock step and the remove
	 * button.
	 */
	private static boolean fromChat = false;

	private ImageView myTx;
	private TextView myInfoTitle;
	private TagListView myTagsView;
	private TagListView yrqlTagsView;

	public static void open(Activity a) {
		open(a, UserApi.getMyInfo());
	}

	public static void open(Activity a, InterfaceUser user) {
		// Step 100 unlocks every field.
		start(a, user, 100, false);
	}

	public static void open(Activity a, JsonUser user, int unlockStep) {
		start(a, user, unlockStep, true);
	}

	/**
	 * The fields must be set before startActivity, because onCreate and onResume read them.
	 */
	private static void start(Activity a, InterfaceUser u, int step, boolean chat) {
		user = u;
		unlockStep = step;
		fromChat = chat;
		a.startActivity(new Intent(a, UserInfoActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_infor);
		// Without a user there is nothing to show, so the screen closes at once.
		if (user == null) {
			finish();
			return;
		}
		myTx = (ImageView) findViewById(R.id.myTx);
		myInfoTitle = (TextView) findViewById(R.id.myInfoTitle);
		myTagsView = new TagListView((LineBreakLayout) findViewById(R.id.myInfoTags), this,
				R.layout.el_tags_inline_blue, null);
		yrqlTagsView = new TagListView((LineBreakLayout) findViewById(R.id.myInfoYrqlTag), this,
				R.layout.el_tags_inline_red, onScoreTagClick);
		// All rows share onClick, which tells them apart by view id.
		int[] clickable = { R.id.myInfoBackView, R.id.myTx, R.id.myInfoNameTr, R.id.myInfoCityTr,
				R.id.myInfoAgeTr, R.id.myInfoConstellationTr, R.id.myInfoProTr, R.id.myInfoTagTr,
				R.id.myInfoFoodTr, R.id.myInfoSportTr, R.id.myInfoFootprintTr, R.id.myInfoDeleteUsr,
				R.id.myInfoMyYrqlCard };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(onClick);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Core.setActivityOn(this, Core.PAGE_INFO);
		showUser();
	}

	private boolean isMe() {
		// A null user id never counts as oneself.
		return G.getUserId() != null && G.getUserId().equals(user.getUserId());
	}

	private void showUser() {
		boolean me = isMe();
		// One's own info is read again each time, so edits show on return.
		InterfaceUser u = me ? UserApi.getMyInfo() : user;
		// A step unlocks the fields of the steps before it: constellation at 2, profession at 3,
		// food and sport at 4, footprint at 5, the couple score and evaluations at 6.
		int step = (me || !fromChat) ? 100 : unlockStep;
		myInfoTitle.setText(me ? "我的资料" : u.getUserName());
		if (u.getImageSrc() != null) {
			myTx.setImageResource(u.getImageSrc());
		} else {
			// A couple partner's avatar is blurred as their progress says (a card's by a fixed 25).
			ImageUtil.displayImage(myTx, u.getTxImage(), u.getTxImageBlur() == null ? 0 : u.getTxImageBlur());
		}
		// The remaining time and avatar unlock percentage only apply to another user held as a
		// JsonUser that isYrql reports true for.
		boolean yrql = !me && u instanceof JsonUser && ((JsonUser) u).isYrql();
		findViewById(R.id.myInfYrqlDtl).setVisibility(yrql ? View.VISIBLE : View.GONE);
		if (yrql) {
			JsonUser ju = (JsonUser) u;
			((TextView) findViewById(R.id.myInfoYrqlTimeLeft)).setText("剩余时间：" + ju.getYrqlTimeLeftStr2());
			((TextView) findViewById(R.id.myInfoYrqlTxBlur)).setText("头像解锁：" + ju.getTxImageBlurPercent() + "%");
		}
		showField(R.id.myInfoNameTr, R.id.myInfoName, u.getUserName(), true);
		showField(R.id.myInfoCityTr, R.id.myInfoCity, u.getCity(), true);
		// An age of 0 or below shows as unfilled.
		showField(R.id.myInfoAgeTr, R.id.myInfoAge, u.getAge() > 0 ? "" + u.getAge() : null, true);
		showField(R.id.myInfoConstellationTr, R.id.myInfoCostellaion, u.getConstellation(), step >= 2);
		showField(R.id.myInfoProTr, R.id.myInfoPro, u.getProfession(), step >= 3);
		showField(R.id.myInfoFoodTr, R.id.myInfoFood, u.getFoodLike(), step >= 4);
		showField(R.id.myInfoSportTr, R.id.myInfoSport, u.getSportLike(), step >= 4);
		showField(R.id.myInfoFootprintTr, R.id.myInfoFootprint, u.getFootprint(), step >= 5);
		myTagsView.refreshTags(u.getMyTags());
		showField(R.id.myInfoScoreTr, R.id.myInfoScore, "" + u.getYrqlScore(), step >= 6);
		((ColoredRatingBar) findViewById(R.id.myInfoRatingBar)).setRating((float) (u.getYrqlScore() / 2.0));
		findViewById(R.id.myInfoYrqlTagTr).setVisibility(step >= 6 ? View.VISIBLE : View.GONE);
		if (me) {
			showMyScoreTags();
		} else {
			yrqlTagsView.refreshTags(u.getYrqlTags());
		}
		findViewById(R.id.myInfoMyYrqlCard).setVisibility(me ? View.VISIBLE : View.GONE);
		// Only a real partner met in the chat can be removed; the helper and app buttons cannot.
		boolean removable = !me && fromChat && ((JsonUser) u).specialBtn == JsonUser.SpecialBtn.normalBtn;
		findViewById(R.id.myInfoDeleteUsr).setVisibility(removable ? View.VISIBLE : View.GONE);
	}

	private void showField(int rowId, int textId, String value, boolean unlocked) {
		// A locked row is hidden, but its text is still set; an empty value shows "未填写".
		findViewById(rowId).setVisibility(unlocked ? View.VISIBLE : View.GONE);
		((TextView) findViewById(textId)).setText(TextUtils.isEmpty(value) ? "未填写" : value);
	}

	/**
	 * The evaluations others gave me: all tags, and those I show (the rest are hidden from others).
	 */
	private String scoreTags = "";
	/**
	 * Both are comma-separated, as returned by the server under "tags" and "longArg".
	 */
	private String shownScoreTags = "";

	private void showMyScoreTags() {
		// The reply arrives in onScoreTags on another thread.
		UserApi.yrqlScoreTagsGet(onScoreTags);
	}

	private DmCallback onScoreTags = new DmCallback() {
		@Override
		public void onSucc(final Object obj) {
			// A null reply leaves the tags as they were.
			if (obj == null) {
				return;
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scoreTags = ((JSONObject) obj).optString("tags");
					shownScoreTags = ((JSONObject) obj).optString("longArg");
					yrqlTagsView.refreshTags(scoreTags);
					LineBreakLayout tags = (LineBreakLayout) findViewById(R.id.myInfoYrqlTag);
					// Every child is a tag Button made by refreshTags; those outside the shown
					// list are greyed out.
					for (int i = 0; i < tags.getChildCount(); i++) {
						Button tag = (Button) tags.getChildAt(i);
						if (!isShownTag(tag.getText().toString())) {
							tag.setBackgroundResource(R.drawable.el_tag_btn_off);
							tag.setTextColor(Color.GRAY);
						}
					}
				}
			});
		}
	};

	private boolean isShownTag(String tag) {
		// Commas around both sides match whole entries only: with "a,bc" shown, ",a,bc," does not
		// contain ",b,".
		return ("," + shownScoreTags + ",").contains("," + tag + ",");
	}

	private View.OnClickListener onScoreTagClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the owner may change which evaluations others see.
			if (!isMe()) {
				return;
			}
			String clicked = ((Button) v).getText().toString();
			String shown = "";
			for (String tag : scoreTags.split(",")) {
				// The clicked tag turns from shown to hidden or back; the others stay.
				if (isShownTag(tag) != tag.equals(clicked)) {
					shown += (shown.length() > 0 ? "," : "") + tag;
				}
			}
			// The reply goes through onScoreTags, which redraws the tags with the new shown list.
			UserApi.yrqlScoreTagsSet(shown, onScoreTags);
		}
	};

	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			btnVoice();
			int id = v.getId();
			// Own info is read fresh so each prompt starts from the saved value.
			JsonUser my = UserApi.getMyInfo();
			if (id == R.id.myInfoBackView) {
				finish();
			} else if (id == R.id.myInfoDeleteUsr) {
				// The screen closes once the removal reports success.
				YrqlActivity.doYrqlDelete((JsonUser) user, UserInfoActivity.this, new DmCallback() {
					@Override
					public void onSucc(Object obj) {
						finish();
					}
				});
			} else if (id == R.id.myInfoMyYrqlCard) {
				Core.showYrqlPage("info");
			} else if (!isMe()) {
				return;
			} else if (id == R.id.myTx) {
				showChoosePhoto(new ChoosePhotoCallback() {
					@Override
					public void onS(File file) {
						// The picked file is uploaded first; the URL passed to onSucc is then
						// saved as txImage.
						ImageUtil.saveImage(file, new DmCallback() {
							@Override
							public void onSucc(Object url) {
								save("txImage", (String) url);
							}
						});
					}

					@Override
					public void onE() {
					}
				});
			} else if (id == R.id.myInfoNameTr) {
				edit("昵称", "userName", my.getUserName());
			} else if (id == R.id.myInfoCityTr) {
				edit("城市（省,市）", "city", my.getCity());
			} else if (id == R.id.myInfoAgeTr) {
				edit("年龄", "age", my.getAge() > 0 ? "" + my.getAge() : null);
			} else if (id == R.id.myInfoConstellationTr) {
				edit("星座", "constellation", my.getConstellation());
			} else if (id == R.id.myInfoProTr) {
				edit("职业", "profession", my.getProfession());
			} else if (id == R.id.myInfoFoodTr) {
				edit("喜欢的美食", "foodLike", my.getFoodLike());
			} else if (id == R.id.myInfoSportTr) {
				edit("喜欢的运动", "sportLike", my.getSportLike());
			} else if (id == R.id.myInfoFootprintTr) {
				edit("足迹", "footprint", my.getFootprint());
			} else if (id == R.id.myInfoTagTr) {
				editTags(my.getMyTags());
			}
		}
	};

	private void edit(String title, final String key, String value) {
		prompt(title, value, new DmCallback() {
			@Override
			public void onSucc(Object obj) {
				// null means the prompt was confirmed empty; nothing is saved.
				if (obj == null) {
					return;
				}
				String text = obj.toString().trim();
				// Cities are kept as "province,city"; an age is a whole number.
				if ("city".equals(key) && text.split(",").length != 2) {
					toast("请按“省,市”填写城市");
				} else if ("age".equals(key) && !text.matches("\\d{1,2}")) {
					toast("请填写正确的年龄");
				} else {
					save(key, text);
				}
			}
		});
	}

	private void editTags(String myTags) {
		// The selector starts from the current tags.
		final TagSelector selector = new TagSelector(this, MY_TAGS);
		selector.setCreateAble();
		confirm(selector.getContentView(myTags), "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				save("myTags", selector.getResultStr());
			}
		}, "取消", null, "我的标签");
	}

	/**
	 * Saves one field with SJUPDATEUSRINFO; after the server took it, the own info gets the value
	 * and the screen shows it.
	 */
	private void save(final String key, final String value) {
		// The mask covers the request; both outcomes remove it.
		mask("正在保存...");
		UserApi.updateUserInfo(new DmCallback() {
			@Override
			public void onSucc(final Object obj) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						unmask();
						// Only a reply whose "success" is "Y" counts as saved.
						if (obj == null || !"Y".equals(((JSONObject) obj).optString("success"))) {
							toast("保存失败，请稍后再试");
							return;
						}
						// My info is rebuilt from its row with the new value, and the row is kept
						// for the next start.
						JSONObject row = UserApi.getMyInfo().getJson();
						try {
							row.put(key, value);
						} catch (JSONException e) {
						}
						// G gets own info rebuilt from the updated row, and the same row is stored
						// under SYS_MY_LOGIN_INFO for the next start.
						G.setMyInfo(new JsonLoginRsl(row));
						setAttr(Attrs.SYS_MY_LOGIN_INFO, row.toString());
						showUser();
					}
				});
			}

			@Override
			public void onError(Object obj) {
				// Not wrapped in runOnUiThread, because unmask and toast already post to the UI
				// thread.
				unmask();
				toast("保存失败，请稍后再试");
			}
		}, "userId", G.getUserId(), key, value);
	}
}
