/*
 * Keeps app usage, tutorial, rating and crash data in one shared in-memory instance that is
 * created on first request. getInstance loads part of the state from the default
 * SharedPreferences, and callers then change the public fields directly. save writes those values
 * back, and toHashMap turns a subset into strings. The shot and cutout counters are not read by
 * getInstance, so they start at zero in each process.
 */
package net.dorlavia.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class Statistics {
	public int shotsTotal = 0;
	public int shotsOfComposition = 0;
	public int cutoutPathsOfComposition = 0;
	public int startsTotal = 0;
	public boolean hasVoted = false;
	public boolean tutorialFinished = false;
	public boolean tutorialCanceled = false;
	public boolean crashed = false;
	public String crashStacktrace;
	public String crashMessage;
	public boolean pushEnabled = true;

	/**
	 * Only the first call reads preferences; later calls return the cached object and ignore their
	 * context, so in-memory changes not yet saved are what they see.
	 */
	public static Statistics getInstance(Context context) {
		if (stats == null) {
			stats = new Statistics();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// Each read falls back to the given default when the key has never been written.
			stats.crashed = settings.getBoolean(KEY_CRASHED, false);
			stats.crashMessage = settings.getString(KEY_CRASH_MESSAGE, "");
			stats.crashStacktrace = settings.getString(KEY_CRASH_STACKTRACE, "");
			stats.startsTotal = settings.getInt(KEY_STARTS_TOTAL, 0);
			stats.tutorialFinished = settings.getBoolean(KEY_TUTORIAL_FINISHED, false);
			stats.tutorialCanceled = settings.getBoolean(KEY_TUTORIAL_CANCELED, false);
			stats.hasVoted =  settings.getBoolean(KEY_HAS_VOTED, false);
			stats.pushEnabled =  settings.getBoolean(KEY_PUSH_ENABLED, true);
		}
		return stats;
	}

	private static Statistics stats;

	private static final String KEY_CRASHED = "crashed";
	private static final String KEY_CRASH_STACKTRACE = "crashStacktrace";
	private static final String KEY_CRASH_MESSAGE = "crashMessage";
	private static final String KEY_STARTS_TOTAL = "startsSinceVersion3.9";
	private static final String KEY_TUTORIAL_FINISHED = "tutorialFinishedSinceVersion3.9";
	private static final String KEY_TUTORIAL_CANCELED = "tutorialCanceledSinceVersion3.9";
	private static final String KEY_HAS_VOTED = "hasVoted";
	private static final String KEY_SHOTS_TOTAL = "shotsTotal";
	private static final String KEY_PUSH_ENABLED = "pushEnabled";

	/**
	 * Every value becomes text through String.valueOf, so 3 becomes "3" and true becomes "true".
	 * The two tutorial keys and the push key reuse the preference key constants as map keys, while
	 * the others are literals.
	 */
	public HashMap<String,String> toHashMap(){
		HashMap<String,String> body = new HashMap<>();
		body.put("shotsTotal", String.valueOf(shotsTotal));
		body.put("shotsOfComposition", String.valueOf(shotsOfComposition));
		// The map key differs from the field name here, so a reader of the map looks up
		// "cutoutPaths".
		body.put("cutoutPaths",String.valueOf(cutoutPathsOfComposition));
		body.put("hasVoted", String.valueOf(hasVoted));
		body.put(KEY_TUTORIAL_FINISHED, String.valueOf(tutorialFinished));
		body.put(KEY_TUTORIAL_CANCELED, String.valueOf(tutorialCanceled));
		body.put(KEY_PUSH_ENABLED, String.valueOf(pushEnabled));
		return body;
	}


	/**
	 * Writes only the fields that getInstance reads back, except pushEnabled. commit stores them
	 * synchronously on the calling thread before it returns.
	 */
	public void save(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_CRASHED, crashed);
		editor.putString(KEY_CRASH_STACKTRACE, crashStacktrace);
		editor.putString(KEY_CRASH_MESSAGE, crashMessage);
		editor.putInt(KEY_STARTS_TOTAL, startsTotal);
		editor.putBoolean(KEY_TUTORIAL_FINISHED, tutorialFinished);
		editor.putBoolean(KEY_TUTORIAL_CANCELED, tutorialCanceled);
		editor.putBoolean(KEY_HAS_VOTED, hasVoted);
		editor.commit();
	}

}
