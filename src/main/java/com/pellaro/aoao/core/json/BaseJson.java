package com.pellaro.aoao.core.json;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Copies the values of a JSON object into the same-named instance fields of the subclasses (String,
 * int, long, double, boolean and their boxed forms). Numbers given as strings are converted; a
 * missing, null or unconvertible value leaves the field's default.
 */
public abstract class BaseJson {
	private static final String TAG = "DM_BaseJson";

	protected JSONObject json;

	public BaseJson() {
	}

	/** "" or malformed text leaves json null and every field at its default. */
	public BaseJson(String jsonStr) {
		this(parse(jsonStr));
	}

	public BaseJson(JSONObject obj) {
		json = obj;
		if (obj != null) {
			for (Class<?> c = getClass(); c != null && c != BaseJson.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !f.isSynthetic()
							&& obj.has(f.getName()) && !obj.isNull(f.getName())) {
						setField(f, obj.opt(f.getName()));
					}
				}
			}
		}
	}

	private static JSONObject parse(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return null;
		}
		try {
			return new JSONObject(jsonStr);
		} catch (Exception e) {
			Log.e(TAG, "bad json:" + jsonStr);
			return null;
		}
	}

	private void setField(Field f, Object v) {
		Class<?> t = f.getType();
		try {
			Object val;
			String s = v.toString().trim();
			if (t == String.class) {
				val = s;
			} else if (t == int.class || t == Integer.class) {
				val = v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(s);
			} else if (t == long.class || t == Long.class) {
				val = v instanceof Number ? ((Number) v).longValue() : (long) Double.parseDouble(s);
			} else if (t == double.class || t == Double.class) {
				val = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(s);
			} else if (t == boolean.class || t == Boolean.class) {
				val = v instanceof Boolean ? v : ("Y".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "1".equals(s));
			} else {
				return;
			}
			f.setAccessible(true);
			f.set(this, val);
		} catch (Exception e) {
			Log.e(TAG, "field " + f.getName() + ":" + v);
		}
	}
}
