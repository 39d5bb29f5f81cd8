/*
 * Shows a list of question titles followed by one feedback-button row. Tapping a question opens
 * its answer in a dialog. The back view closes the screen, and either feedback control opens the
 * built-in feedback screen. onCreate creates and syncs the feedback agent before wiring the shared
 * click listener, which depends on it. Adapter positions map straight onto rows of the question
 * table, plus one extra position past the end for the button.
 */
package com.pellaro.aoao.core.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaro.aoao.core.R;
import com.pellaro.aoao.core.base.Core;
import com.umeng.fb.FeedbackAgent;

public class FAQActivity extends BaseActivity {

	private ListView faqListView;
	/**
	 * Assigned in onCreate and dereferenced by the shared click listener, so feedback clicks rely
	 * on onCreate having run.
	 */
	public FeedbackAgent ufeedbackAgent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		ufeedbackAgent = new FeedbackAgent(this);
		ufeedbackAgent.sync();
		faqListView = (ListView) findViewById(R.id.faqListView);
		findViewById(R.id.faqBackView).setOnClickListener(clickListener);
		findViewById(R.id.myInfoFeedBack).setOnClickListener(clickListener);

		MyAdapter adapter = new MyAdapter();
		faqListView.setAdapter(adapter);
		// Item clicks are forwarded to the adapter, which holds the question table and decides
		// what each position means.
		faqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
				adapter.onItemClick(parent, itemView, pos, id);
			}
		});
	}

	/**
	 * One listener serves the back view, the header feedback control and the button inside the
	 * last list row, telling them apart by view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.myInfoFeedBack || id == R.id.myInfoFeedBack2) {
				Core.btnVoice();
				ufeedbackAgent.startFeedbackActivity();// 启动内置反馈界面
			} else if (id == R.id.faqBackView) {
				finish();
			}
		}
	};

	private class MyAdapter extends BaseAdapter {
		/**
		 * Each row is a pair: index 0 is the question shown in the list, and index 1 is the answer
		 * shown in the dialog.
		 */
		private final String list[][] = {
			{ "如何修改自己的卡片？", "在一日情侣卡片界面，点击右上角“我的卡片”按钮，即可进入修改发布自己的卡片。" }, 
			{ "部分接收不到离线消息提醒怎么办？", "对不起，我们尽力了，安卓版只能做到这了。建议关注微信公众号【示例公众号】，使用【微信版】。" },
			{ "如何让更多人喜欢我？", "卡片是别人对你的第一印象，因此设置一张有趣的卡片可以让更多人喜欢你！另外多登陆APP可以让自己的卡片排到前列，更多人看到，就更有机会被喜欢啦！" }, 
			{ "怎么知道有人喜欢我了？", "如果有人喜欢你，主界面的一日情侣“心形按钮”会变为红色。点击进入就能看到喜欢你的人（Ta的卡片会排在首位，并且头像旁边会有“喜欢你”的提示）。" }, 
			{ "有时看到“心形按钮”变红色了，点进去没有喜欢我的人？", "如果在你进入一日情侣卡片界面点击喜欢她之前，她已经匹配到了喜欢的人，那么你就看不到她了。缘分不能等，等等就过了~" }, 
			{ "24小时后，一日情侣好友还能联系吗？", "24小时截止时，页面会给你弹窗提示是否加对方为永久好友。如果双方同意，那就可以一直联系咯。" }, 
			{ "24小时后，没加为永久好友，那还能找到ta吗？", "对方只要还有登陆APP，是还可以在一日情侣卡片翻到对方的。" }, 
			{ "如何查看一日情侣的头像解锁进度和剩余时间？", "在聊天框点击情侣好友的头像，即可看到你与该好友的剩余聊天时间和头像解锁进度。" }, 
			{ "如何快速看到情侣好友清晰头像和个人资料？", "匹配成为一日情侣好友后，即可开启趣味而又甜蜜的情侣任务。完成任务就可以快速解锁对方头像以及星座、年龄等个人信息。" }, 
			{ "如何修改自己的个人资料，包括头像、昵称等？", "在主界面点击左上角“三横按钮”，点击自己的头像即可进入个人资料界面进行修改。" }, 
			{ "如何删除别人对自己写的消极评价？", "点击自己头像进入个人资料页面，选择别人对自己写的评价，可进行隐藏/显示操作" }, 
			{ "哪位情侣好友会显示在主界面“最佳恋人”栏目里？", "聊天最多的一日情侣好友会显示在“最佳恋人”栏。" }, 
			{ "主页里，红色和黑色的好友名字有什么区别？", "红色的名字代表是一日情侣好友，黑色的名字代表永久好友。" }, 
			{ "如果发现对方是个怪蜀黍，可以删除对方吗？", "可以。在聊天框点击对方头像，进入对方的个人信息页面，选择“移除好友”即可。" },
			{ "每天能匹配多少个一日情侣好友？", "没有数量限制。但如果你已经匹配到了一日情侣好友，你的卡片被别人翻到的概率就会变小！" },
			{ "在体验过程中遇到问题怎么办？", "点击左上角“三横按钮“，进入“用户反馈”界面即可将问题发送给研发。您也可以加入官方交流群（QQ100000000），即时在线咨询问题，与研发MM亲密互动哦！" },
			}; 

		public int getCount() {
			// One more than the table for the button row. With 16 questions the count is 17, and
			// position 16 is the button.
			return list.length + 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions at or past list.length get the button layout, whose myInfoFeedBack2 button
			// is wired to the shared listener.
			if (position >= list.length) {
				View view = View.inflate(FAQActivity.this, R.layout.faq_list_item_btn, null);
				view.findViewById(R.id.myInfoFeedBack2).setOnClickListener(clickListener);
				return view;
			}
			// A new row is inflated on every call, and only the question text is set on it.
			View view = View.inflate(FAQActivity.this, R.layout.faq_list_item, null);
			TextView tv_item = (TextView) view.findViewById(R.id.faqText);
			tv_item.setText(list[position][0]);
			return view;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
			// The button row's own button handles the click, so a tap on that row does nothing
			// here.
			if (pos >= list.length) {
				return;
			}
			Core.btnVoice();
			View view = View.inflate(FAQActivity.this, R.layout.faq_list_item_cnt, null);
			((TextView)view.findViewById(R.id.faqTextTitle)).setText(list[pos][0]);
			((TextView)view.findViewById(R.id.faqTextCnt)).setText(list[pos][1]);
			// The inflated title-and-answer view is handed to the alert method inherited from
			// BaseActivity.
			alert(view);
		}
	}
}
