// Replacement for the Appirater library (rate-this-app prompt): counts launches and, past a
// threshold, asks the user to rate the app.
package com.ijsbrandslob.appirater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches in the shared preferences file "appirater". From the 10th launch on (while
 * prompting is allowed) each launch shows a dialog: "Rate" opens the app's store page and
 * "No, thanks" stop the prompts for good; "Later" starts the count again. Leaving the dialog
 * with Back asks again at the next launch.
 */
public class Appirater {
	private static final int LAUNCHES_UNTIL_PROMPT = 10;
	private static final String PREFS_NAME = "appirater";
	private static final String KEY_LAUNCH_COUNT = "launchCount";
	private static final String KEY_ANSWERED = "answered";

	private final Activity activity;
	private final SharedPreferences prefs;

	public Appirater(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void appLaunched(boolean canPromptForRating) {
		if (prefs.getBoolean(KEY_ANSWERED, false)) {
			return;
		}
		int launches = prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1;
		prefs.edit().putInt(KEY_LAUNCH_COUNT, launches).commit();
		if (canPromptForRating && launches >= LAUNCHES_UNTIL_PROMPT) {
			showRatingDialog();
		}
	}

	private void showRatingDialog() {
		CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
		new AlertDialog.Builder(activity)
				.setTitle("Rate " + appName)
				.setMessage("Do you like " + appName + "? A rating in the store helps. It takes a moment.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_ANSWERED, true).commit();
						openStorePage();
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt(KEY_LAUNCH_COUNT, 0).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_ANSWERED, true).commit();
					}
				})
				.show();
	}

	private void openStorePage() {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + activity.getPackageName()));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No store app on the device: the answer is still kept.
		}
	}
}
