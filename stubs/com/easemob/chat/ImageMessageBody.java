// Stand-in for the EaseMob chat SDK's ImageMessageBody: a local file, and the file store URL once
// sent or received.
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {
	String localUrl = "";
	String remoteUrl;

	ImageMessageBody() {
	}

	public ImageMessageBody(File file) {
		localUrl = file.getAbsolutePath();
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}
}
