// Stand-in for the EaseMob chat SDK's EMConversation: the messages with one partner, oldest first,
// and which received ones are unread. Like the SDK, it keeps the whole history (in memory for the
// whole run, as the SDK's database) but only some of it loaded: EMChatManager.loadAllConversations
// (at login) loads the latest LOADED messages, later messages join them, and loadMoreMsgFromDB loads
// older ones. getAllMessages, getMessage and getMsgCount see the loaded messages.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EMConversation {
	static final int LOADED = 20;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	/** Index in the history of the first loaded message. */
	private int loadedFrom;
	private final Set<String> unread = new HashSet<String>();

	public EMMessage getMessage(int index) {
		int i = loadedFrom + index;
		return index >= 0 && i < messages.size() ? messages.get(i) : null;
	}

	/** The up to count messages before msgId in the history, newest first; they are loaded from now on. */
	public List<EMMessage> loadMoreMsgFromDB(String msgId, int count) {
		List<EMMessage> rsl = new ArrayList<EMMessage>();
		int i = indexOf(msgId);
		if (i < 0) {
			return rsl;
		}
		for (i--; i >= 0 && rsl.size() < count; i--) {
			rsl.add(messages.get(i));
		}
		loadedFrom = Math.min(loadedFrom, i + 1);
		return rsl;
	}

	public int getMsgCount() {
		return messages.size() - loadedFrom;
	}

	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public int getUnreadMsgCount() {
		return unread.size();
	}

	public List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(messages.subList(loadedFrom, messages.size()));
	}

	public void resetUnreadMsgCount() {
		unread.clear();
	}

	public void removeMessage(String msgId) {
		int i = indexOf(msgId);
		if (i >= 0) {
			messages.remove(i);
			unread.remove(msgId);
			if (i < loadedFrom) {
				loadedFrom--;
			}
		}
	}

	public void addMessage(EMMessage m) {
		if (indexOf(m.msgId) < 0) {
			messages.add(m);
		}
	}

	void addReceived(EMMessage m) {
		if (indexOf(m.msgId) < 0) {
			unread.add(m.msgId);
		}
		addMessage(m);
	}

	/** Only the latest LOADED messages stay loaded. */
	void load() {
		loadedFrom = Math.max(0, messages.size() - LOADED);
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
