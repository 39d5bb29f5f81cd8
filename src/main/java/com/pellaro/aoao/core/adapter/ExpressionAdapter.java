package com.pellaro.aoao.core.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pellaro.aoao.core.R;

import java.util.List;

/**
 * Grid of emoticons or stickers: each item is the name of its drawable ("ee_3", "delete_expression",
 * "white_bear_5").
 */
public class ExpressionAdapter extends ArrayAdapter<String> {

	public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.row_expression, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
		imageView.setImageResource(getResId(getContext(), getItem(position)));
		return convertView;
	}

	/**
	 * A sticker's drawable: stickerCode counts from 0, the drawables from 1 ("white_bear", 0 gives
	 * white_bear_1).
	 */
	public static int getStickerResId(Context c, String stickerName, int stickerCode) {
		return getResId(c, stickerName + "_" + (stickerCode + 1));
	}

	private static int getResId(Context c, String name) {
		return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
	}
}
