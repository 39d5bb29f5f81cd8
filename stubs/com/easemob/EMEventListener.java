// Stand-in for the EaseMob chat SDK's new-message listener: the chat client hands each received
// (non-CMD) message to it on the main thread.
package com.easemob;

import com.easemob.chat.EMMessage;

public interface EMEventListener {
	void onEvent(EMMessage message);
}
