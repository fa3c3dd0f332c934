/*
 * Stores the result of an age check in a private shared-preferences file and answers queries from
 * the flags stored there. getAgeCheckDialog builds a dialog containing a date picker and a US
 * radio button. Its OK button turns the chosen birth date into threshold flags through
 * isOlderThan, commits them, and then notifies the listener. needsAgeCheck, isUnder13,
 * isUnder13AndUS and getAgeString read those flags back, each with its own default for when no
 * check has been stored.
 */
package com.talnelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.ScrollView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AgeCheck {

	/**
	 * Every key below is stored in this one preferences file.
	 */
	private static final String PREFERENCES_NAME = "er_age_check_preferences";
	private static final String PREF_HAS_CHECKED = "has_checked";
	private static final String PREF_IS_OVER_13 = "is_over_13";
	private static final String PREF_IS_OVER_15 = "is_over_15";
	private static final String PREF_IS_OVER_16 = "is_over_16";
	private static final String PREF_IS_OVER_18 = "is_over_18";
	private static final String PREF_IS_OVER_21 = "is_over_21";
	private static final String PREF_IS_US      = "is_us";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static boolean needsAgeCheck(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return !preferences.getBoolean(PREF_HAS_CHECKED, false);
	}

	public static boolean isUnder13(Context context) {
		SharedPreferences preferences = getPreferences(context);
		// Defaults to over 13, so this returns false until a check has stored a false flag.
		return !preferences.getBoolean(PREF_IS_OVER_13, true);
	}

	public static boolean isUnder13AndUS(Context context) {
		SharedPreferences preferences = getPreferences(context);
		// Both flags default to true, so the result stays false until a check stores is_over_13 as
		// false.
		boolean isUS      = preferences.getBoolean(PREF_IS_US,      true);
		boolean isOver13  = preferences.getBoolean(PREF_IS_OVER_13, true);
		return isUS && !isOver13;
	}

	public static String getAgeString(Context c) {
		SharedPreferences preferences = getPreferences(c);
		if (!preferences.getBoolean(PREF_HAS_CHECKED, false)) {
			return "Not set";
		} else if (preferences.getBoolean(PREF_IS_OVER_21, false)) {
			return "Over 21";
		} else if (preferences.getBoolean(PREF_IS_OVER_18, false)) {
			return "Over 18";
		} else if (preferences.getBoolean(PREF_IS_OVER_16, false)) {
			return "Over 16";
		} else if (preferences.getBoolean(PREF_IS_OVER_15, false)) {
			return "Over 15";
		} else if (preferences.getBoolean(PREF_IS_OVER_13, false)) {
			return "Over 13";
		} else {
			return "Under 13";
		}
	}

	/**
	 * Compares the birth date with today minus age one field at a time: year, then month, then
	 * day. With today's year Y and age 18, a birth year before Y-18 gives true and one after gives
	 * false. An equal year falls through to the month and then to the day, so a birthday falling
	 * on today counts as old enough.
	 */
	private static boolean isOlderThan(Calendar a, int age) {
		Calendar today = Calendar.getInstance();
		today.setTime(new Date());

		final int  thisyear = today.get(Calendar.YEAR);
		final int  thismonth = today.get(Calendar.MONTH);
		final int  thisday   = today.get(Calendar.DAY_OF_MONTH);
		final int  dobyear   = a.get(Calendar.YEAR);
		final int  dobmonth  = a.get(Calendar.MONTH);
		final int  dobday    = a.get(Calendar.DAY_OF_MONTH);

		if (dobyear < thisyear-age) {
			return true;
		} else if (dobyear > thisyear-age) {
			return false;
		} else {
			if (dobmonth < thismonth) {
				return true;
			} else if (dobmonth > thismonth) {
				return false;
			} else {
				if (dobday <= thisday) {
					return true;
				}
			}
		}
		// Reached only when the year and month match and the birth day is later than today.
		return false;
	}

	public interface CheckCompleteListener {
		public abstract void onAgeCheckComplete();
	}

	@SuppressLint({ "NewApi", "InlinedApi" })
	public static Dialog getAgeCheckDialog(final Activity activity, final CheckCompleteListener listener) {
		final String packageName = activity.getPackageName();
		final Resources resources = activity.getResources();
		Context ct;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb onward, the dialog is built with the platform Theme wrapped around
			// the activity instead of the activity's own theme.
			ct = new ContextThemeWrapper(activity, android.R.style.Theme);
		} else {
			ct = activity;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(ct);
		builder.setTitle("Age Check");
		builder.setCancelable(true);

		final LayoutInflater inflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout and view ids are looked up by name at run time, so the package must contain
		// resources with exactly these names.
		final View view = inflater.inflate(resources.getIdentifier("eragecheck","layout", packageName), null);
		builder.setView(view);

		final DatePicker  datePicker = (DatePicker)  view.findViewById(resources.getIdentifier("erAgeDatePicker", "id", packageName));
		final RadioButton isUSRadio  = (RadioButton) view.findViewById(resources.getIdentifier("erAgeIsUS",       "id", packageName));
		final ScrollView  scroller    = (ScrollView)  view.findViewById(resources.getIdentifier("eragecheckscrollview", "id", packageName));

		// Posted so that the scroll runs after layout, opening the dialog at the top of its
		// content.
		scroller.post(new Runnable() { 
			public void run() { 
				scroller.fullScroll(ScrollView.FOCUS_UP); 
			} 
		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Clearing focus first makes a value still being typed into the picker count
				// before its fields are read.
				datePicker.clearFocus();
				Calendar dob = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

				SharedPreferences preferences = AgeCheck.getPreferences(activity);
				SharedPreferences.Editor edit = preferences.edit();
				edit.putBoolean(PREF_IS_OVER_13, AgeCheck.isOlderThan(dob, 13));
				edit.putBoolean(PREF_IS_OVER_15, AgeCheck.isOlderThan(dob, 15));
				edit.putBoolean(PREF_IS_OVER_16, AgeCheck.isOlderThan(dob, 16));
				edit.putBoolean(PREF_IS_OVER_18, AgeCheck.isOlderThan(dob, 18));
				edit.putBoolean(PREF_IS_OVER_21, AgeCheck.isOlderThan(dob, 21));
				edit.putBoolean(PREF_HAS_CHECKED, true);
				edit.putBoolean(PREF_IS_US, isUSRadio.isChecked());
				// commit writes the flags before the listener runs, so the listener sees the new
				// values.
				edit.commit();

				listener.onAgeCheckComplete();
			}
		});
		// Cancelling, whether by button or by dismissing the dialog, stores nothing, so
		// needsAgeCheck still returns true afterwards.
		builder.setNeutralButton("Cancel", null);
		return builder.create();
	}

	/**
	 * An informational dialog with only an OK button; it records nothing.
	 */
	public static Dialog getAgeCheckFailedDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Sorry People");
		builder.setMessage("We're prevented from offering you this service due to age restrictions under US privacy legislation. (Them's the rules)."); 
		builder.setCancelable(true);
		builder.setPositiveButton("OK", null);
		return builder.create();
	}

}
