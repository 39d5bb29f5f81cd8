package com.pellaro.aoao.core.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class ExpressionAdapter extends ArrayAdapter<String> {

	public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	public static int getStickerResId(Context c, String stickerName, int stickerCode) {
		return 0;
	}
}
