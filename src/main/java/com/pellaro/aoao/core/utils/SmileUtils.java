/*
 * Maps each emoticon text key to its drawable and turns keys found in a text into ImageSpans. The
 * key fields, visibleEEs, icons and the emoticons map are built in that textual order while the
 * class initialises. The static block pairs visibleEEs and icons by index, which keeps the panel
 * order, the stored text and the drawn picture in step.
 */
package com.pellaro.aoao.core.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.pellaro.aoao.core.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Emoticons: each public field ee_N holds the text key of drawable ee_N (EmotionsPanel reads the
 * fields by name). getSmiledText shows every key found in a text as its picture.
 */
public class SmileUtils {
	/**
	 * visibleEEs reads these fields during class initialisation, so they must stay declared above
	 * it or its entries would be null. Assigning a field later does not change the map.
	 */
	public static String
		ee_1 = "[ee_1]", ee_2 = "[ee_2]", ee_3 = "[ee_3]", ee_4 = "[ee_4]", ee_5 = "[ee_5]", ee_6 = "[ee_6]",
		ee_7 = "[ee_7]", ee_8 = "[ee_8]", ee_9 = "[ee_9]", ee_10 = "[ee_10]", ee_11 = "[ee_11]", ee_12 = "[ee_12]",
		ee_13 = "[ee_13]", ee_14 = "[ee_14]", ee_15 = "[ee_15]", ee_16 = "[ee_16]", ee_17 = "[ee_17]", ee_18 = "[ee_18]",
		ee_19 = "[ee_19]", ee_20 = "[ee_20]", ee_21 = "[ee_21]", ee_22 = "[ee_22]", ee_23 = "[ee_23]", ee_24 = "[ee_24]",
		ee_25 = "[ee_25]", ee_26 = "[ee_26]", ee_27 = "[ee_27]", ee_28 = "[ee_28]", ee_29 = "[ee_29]", ee_30 = "[ee_30]",
		ee_31 = "[ee_31]", ee_32 = "[ee_32]", ee_33 = "[ee_33]", ee_34 = "[ee_34]", ee_35 = "[ee_35]", ee_36 = "[ee_36]",
		ee_37 = "[ee_37]", ee_38 = "[ee_38]", ee_39 = "[ee_39]", ee_40 = "[ee_40]", ee_41 = "[ee_41]", ee_42 = "[ee_42]",
		ee_43 = "[ee_43]", ee_44 = "[ee_44]", ee_45 = "[ee_45]", ee_46 = "[ee_46]", ee_47 = "[ee_47]", ee_48 = "[ee_48]",
		ee_49 = "[ee_49]", ee_50 = "[ee_50]", ee_51 = "[ee_51]", ee_52 = "[ee_52]", ee_53 = "[ee_53]", ee_54 = "[ee_54]",
		ee_55 = "[ee_55]", ee_56 = "[ee_56]", ee_57 = "[ee_57]", ee_58 = "[ee_58]";

	/** The emoticons the panel offers, in order. */
	public static final String[] visibleEEs = {
		ee_1, ee_2, ee_3, ee_4, ee_5, ee_6,
		ee_7, ee_8, ee_9, ee_10, ee_11, ee_12,
		ee_13, ee_14, ee_15, ee_16, ee_17, ee_18,
		ee_19, ee_20, ee_21, ee_22, ee_23, ee_24,
		ee_25, ee_26, ee_27, ee_28, ee_29, ee_30,
		ee_31, ee_32, ee_33, ee_34, ee_35, ee_36,
		ee_37, ee_38, ee_39, ee_40, ee_41, ee_42,
		ee_43, ee_44, ee_45, ee_46, ee_47, ee_48,
		ee_49, ee_50, ee_51, ee_52, ee_53, ee_54,
		ee_55, ee_56, ee_57, ee_58
	};

	/**
	 * Must match visibleEEs in length and order, since entry i is the picture for key i. A shorter
	 * array makes class initialisation fail with an index out of bounds.
	 */
	private static final int[] icons = {
		R.drawable.ee_1, R.drawable.ee_2, R.drawable.ee_3, R.drawable.ee_4, R.drawable.ee_5, R.drawable.ee_6,
		R.drawable.ee_7, R.drawable.ee_8, R.drawable.ee_9, R.drawable.ee_10, R.drawable.ee_11, R.drawable.ee_12,
		R.drawable.ee_13, R.drawable.ee_14, R.drawable.ee_15, R.drawable.ee_16, R.drawable.ee_17, R.drawable.ee_18,
		R.drawable.ee_19, R.drawable.ee_20, R.drawable.ee_21, R.drawable.ee_22, R.drawable.ee_23, R.drawable.ee_24,
		R.drawable.ee_25, R.drawable.ee_26, R.drawable.ee_27, R.drawable.ee_28, R.drawable.ee_29, R.drawable.ee_30,
		R.drawable.ee_31, R.drawable.ee_32, R.drawable.ee_33, R.drawable.ee_34, R.drawable.ee_35, R.drawable.ee_36,
		R.drawable.ee_37, R.drawable.ee_38, R.drawable.ee_39, R.drawable.ee_40, R.drawable.ee_41, R.drawable.ee_42,
		R.drawable.ee_43, R.drawable.ee_44, R.drawable.ee_45, R.drawable.ee_46, R.drawable.ee_47, R.drawable.ee_48,
		R.drawable.ee_49, R.drawable.ee_50, R.drawable.ee_51, R.drawable.ee_52, R.drawable.ee_53, R.drawable.ee_54,
		R.drawable.ee_55, R.drawable.ee_56, R.drawable.ee_57, R.drawable.ee_58
	};

	/**
	 * LinkedHashMap keeps panel order, so keys are searched in that order.
	 */
	private static final Map<String, Integer> emoticons = new LinkedHashMap<String, Integer>();
	static {
		for (int i = 0; i < visibleEEs.length; i++) {
			emoticons.put(visibleEEs[i], icons[i]);
		}
	}

	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

	public static Spannable getSmiledText(Context context, CharSequence text) {
		// A null text is shown as empty. The factory builds a new spannable from text, so the
		// spans go on that copy.
		Spannable spannable = spannableFactory.newSpannable(text == null ? "" : text);
		String str = spannable.toString();
		for (Map.Entry<String, Integer> entry : emoticons.entrySet()) {
			String key = entry.getKey();
			// Each search resumes past the previous match, so matches never overlap. The closing
			// bracket keeps "[ee_1]" from matching inside "[ee_10]". Example: "hi[ee_1]" gets one
			// span over 2..8.
			for (int i = str.indexOf(key); i >= 0; i = str.indexOf(key, i + key.length())) {
				// EXCLUSIVE_EXCLUSIVE keeps text typed right beside a key out of its span.
				spannable.setSpan(new ImageSpan(context, entry.getValue()), i, i + key.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	public static boolean containsKey(String key) {
		// True only for an exact key, brackets included.
		return emoticons.containsKey(key);
	}
}
