/*
 * Stores and reads single values in the private "sp_data" preferences file of the SDK context.
 * save picks the typed put method from the runtime type of the value, and get picks the typed
 * getter from the runtime type of the default. Every write goes through the nested helper, which
 * calls apply through reflection when Editor has it and otherwise commits.
 */
package com.tencent.ysdk.libware.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.ysdk.framework.YsdkContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPrefsUtil {

	/**
	 * Any value that is not a String, Integer, Boolean, Float or Long is stored as its toString
	 * text, so it can only be read back through get with a String default.
	 */
	public static void save(String key, Object value) {
		SharedPreferences preference = YsdkContext.getInstance().getContext()
				.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (int) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			editor.putString(key, value.toString());
		}
		EditorCompat.applyOrCommit(editor);
	}

	/**
	 * The default's type decides which getter runs, e.g. get("k", 0) calls getInt and returns an
	 * Integer. A null default, or one of another type, returns null without reading anything.
	 */
	public static Object get(String key, Object defaultObject) {
		SharedPreferences sharedPreferences = YsdkContext.getInstance().getContext()
				.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
		if (defaultObject instanceof String) {
			return sharedPreferences.getString(key, (String) defaultObject);
		} else if (defaultObject instanceof Integer) {
			return sharedPreferences.getInt(key, (int) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sharedPreferences.getBoolean(key, (boolean) defaultObject);
		} else if (defaultObject instanceof Float) {
			return sharedPreferences.getFloat(key, (Float) defaultObject);
		} else if (defaultObject instanceof Long) {
			return sharedPreferences.getLong(key, (Long) defaultObject);
		}
		return null;
	}

	@SuppressWarnings({"FieldCanBeLocal", "unused"})
	private static class EditorCompat {

		// Looked up once, when the nested class is first used; it stays null if Editor has no
		// apply method.
		private static final Method applyMethod = findApplyMethod();

		private static Method findApplyMethod() {
			try {
				return SharedPreferences.Editor.class.getMethod("apply");
			} catch (NoSuchMethodException ignored) {
			}
			return null;
		}

		/**
		 * The android.content.SharedPreferences.Editor.commit method returns
		 * boolean indicating if the preferences were actually written to disk
		 * or not. The android.content.SharedPreferences.Editor.apply method
		 * returns nothing. This method will attempt to invoke the apply method
		 * in the editor if it exists and will automatically fall back to
		 * commit if it does not or if invoking it fails.
		 *
		 * @param editor The SharedPreferences.Editor you are editing
		 */
		@SuppressLint("CommitPrefEdits")
		public static void applyOrCommit(SharedPreferences.Editor editor) {
			try {
				if (applyMethod != null) {
					applyMethod.invoke(editor);
					return;
				}
			} catch (IllegalArgumentException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
			// Reached when apply is missing or its reflective call throws one of the caught
			// exceptions; the boolean result of commit is dropped.
			editor.commit();
		}
	}
}
