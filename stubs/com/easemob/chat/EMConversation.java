// Stand-in for the EaseMob chat SDK's EMConversation: the messages with one partner, kept in
// memory, oldest first, and how many received ones are unread.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unread;

	public EMMessage getMessage(int index) {
		return index >= 0 && index < messages.size() ? messages.get(index) : null;
	}

	/** The up to count messages before msgId, newest first. */
	public List<EMMessage> loadMoreMsgFromDB(String msgId, int count) {
		List<EMMessage> rsl = new ArrayList<EMMessage>();
		int i = indexOf(msgId);
		for (i--; i >= 0 && rsl.size() < count; i--) {
			rsl.add(messages.get(i));
		}
		return rsl;
	}

	public int getMsgCount() {
		return messages.size();
	}

	public EMMessage getLastMessage() {
		return getMessage(messages.size() - 1);
	}

	public int getUnreadMsgCount() {
		return unread;
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}

	public void resetUnreadMsgCount() {
		unread = 0;
	}

	public void removeMessage(String msgId) {
		int i = indexOf(msgId);
		if (i >= 0) {
			messages.remove(i);
		}
	}

	public void addMessage(EMMessage m) {
		if (indexOf(m.msgId) < 0) {
			messages.add(m);
		}
	}

	void addReceived(EMMessage m) {
		addMessage(m);
		unread++;
	}

	private int indexOf(String msgId) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).msgId.equals(msgId)) {
				return i;
			}
		}
		return -1;
	}
}
