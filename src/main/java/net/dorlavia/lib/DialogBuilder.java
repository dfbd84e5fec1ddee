package net.dorlavia.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.dorlavia.cutoutcamPro.R;
import net.dorlavia.popup.DialogPopup;
import net.dorlavia.util.Static;

/**
 * Builds the app's dialogs.
 */
public class DialogBuilder {

	/**
	 * Shows the crash of the last start and offers to send it by e-mail. However it is closed, the
	 * crash flag is cleared and saved, and the activity is recreated so the camera screen, which
	 * onCreate skipped, is built.
	 */
	public static AlertDialog getCrashOnLastAppLoadDialog(final Activity activity, String message, final String stacktrace) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dialog_title_feedback);
		builder.setMessage(message + "\n\n" + stacktrace);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Static.SUPPORT_EMAIL_ADDRESS));
				intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.dialog_title_feedback));
				intent.putExtra(Intent.EXTRA_TEXT, stacktrace);
				activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.dialog_title_feedback)));
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Statistics stats = Statistics.getInstance(activity);
				stats.crashed = false;
				stats.save(activity);
				activity.recreate();
			}
		});
		return builder.create();
	}

	/**
	 * Yes finishes the activity; onPause then releases the camera.
	 */
	public static DialogPopup getQuitDialog(final Activity activity, View root, Preview preview) {
		return new DialogPopup(activity, root, R.string.dialog_really_quit, new DialogPopup.OnDialogClosedListener() {
			@Override
			public void onDialogClosed(boolean yes) {
				if (yes) {
					activity.finish();
				}
			}
		});
	}

	/**
	 * Says that the feature is in the Pro version only and offers to open its store page.
	 */
	public static void showProFeatureDialog(final Activity activity, int featureMessageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getString(featureMessageId) + "\n\n" + activity.getString(R.string.only_in_pro));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Static.URL_CUTOUTCAM_PRO)));
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
}
