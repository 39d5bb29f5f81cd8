// Stand-in for the EaseMob chat SDK's VoiceMessageBody: a recorded file, its length in seconds, and
// the file store URL once sent or received.
package com.easemob.chat;

import java.io.File;

public class VoiceMessageBody extends MessageBody {
	String localUrl = "";
	String remoteUrl;
	int length;

	VoiceMessageBody() {
	}

	public VoiceMessageBody(File file, int length) {
		localUrl = file.getAbsolutePath();
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}
}
