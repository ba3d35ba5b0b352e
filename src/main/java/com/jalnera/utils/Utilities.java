/*
 * Wraps the app's private "setting" preferences file with static string and boolean getters and
 * setters, and shows toasts and alert dialogs with one or two buttons; every method takes the
 * Context it works in.
 */
package com.jalnera.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Preferences kept in the "setting" file, short messages and alert dialogs.
 */
public class Utilities {

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	// A missing key reads "".
	public static String getSharedPreferencesString(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void setSharedPreferencesString(Context context, String key, String value) {
		// commit writes before returning, so the next read sees the value, and the tests rely on
		// this.
		getPreferences(context).edit().putString(key, value).commit();
	}

	// A missing key reads false.
	public static boolean getSharedPreferencesBoolean(Context context, String key) {
		return getPreferences(context).getBoolean(key, false);
	}

	public static void setSharedPreferencesBoolean(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * Shows a short toast.
	 */
	public static void showSnackBarMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showAlertDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Not cancelable, so the dialog closes only through OK, and the listener runs when it does.
	 */
	public static void showAlertDialogwithOkButtonClicked(Context context, String title, String message,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, listener)
				.show();
	}

	/**
	 * The message comes before the title in the parameters; the negative button only dismisses the
	 * dialog.
	 */
	public static void showAlertWithTwoButton(Context context, String message, String title, String negativeText,
			String positiveText, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(negativeText, null)
				.setPositiveButton(positiveText, listener)
				.show();
	}
}
