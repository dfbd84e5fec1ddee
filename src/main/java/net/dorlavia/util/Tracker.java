/*
 * Wraps Flurry analytics behind one static switch: while it is off, session, event and error calls
 * do nothing beyond local logging. trackStart and the push-notification helpers build string maps
 * and send them through logEvent, so they obey the same switch. The flag is read at each call, so
 * changing it mid-session affects only later calls.
 */
package net.dorlavia.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

import net.dorlavia.lib.Preview;
import net.dorlavia.lib.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracker {

	private static boolean enabled = true;
	
	public static void setEnabled(boolean enabled) {
		Tracker.enabled = enabled;
	}
	
	public static void onStartSession(Context _context, String _apiKey) {
		// When tracking is off no Flurry session is started at all.
		if (enabled) {
			FlurryAgent.onStartSession(_context, _apiKey);
			FlurryAgent.setLogEvents(false);
			Log.v("CutoutCamProActivity", "start with tracking");
		} else {
			Log.v("CutoutCamProActivity", "start without tracking");
		}
	}

	public static void trackStart(Preview preview) {
    // Gathers camera sizes, preview offsets, device model and memory figures into one started
    // event; the gathering runs even when tracking is off, and any exception is printed and the
    // event is not sent.
    try {
      HashMap<String, String> params = new HashMap<String, String>();

      params.put("offsetLeft", String.valueOf(preview.getPreviewLeft()));
      params.put("offsetTop", String.valueOf(preview.getPreviewTop()));
      params.put("bestPictureSize", (preview.getBestPictureSize().width + "x" + preview
          .getBestPictureSize().height));
      params.put("bestPreviewSize", (preview.getBestPreviewSize().width + "x" + preview
          .getBestPreviewSize().height));
      params.put("highestCameraSize", (preview.getHighestCameraSize().width + "x" + preview
          .getHighestCameraSize().height));
      params.put("workingImageSize", (preview.getWorkingImageWidth() + "x" + preview
          .getWorkingImageHeight()));
      params.put("downscalingFactor", String.valueOf(preview.getDownscalingFactor()));
      params.put("FEATURE_CAMERA_AUTOFOCUS"
          , (preview.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) ? "yes" : "no");

      params.put("Build.MODEL", Build.MODEL);
      params.put("Build.MANUFACTURER", Build.MANUFACTURER);
      
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      ActivityManager activityManager = (ActivityManager) preview.getContext().getSystemService(Activity.ACTIVITY_SERVICE);
      activityManager.getMemoryInfo(mi);
      
      // Memory figures are whole mebibytes from integer division, e.g. 50,000,000 bytes becomes
      // 47.
      long availableMegs = mi.availMem / 1048576L;
      params.put("totalMemory", String.valueOf(Runtime.getRuntime().totalMemory()/1048576));
      params.put("freeMemory", String.valueOf(Runtime.getRuntime().freeMemory()/1048576));
      params.put("maxMemory", String.valueOf(Runtime.getRuntime().maxMemory()/1048576));
      params.put("availableMemory", String.valueOf(availableMegs));
      params.put("nativeHeapAllocatedSize", String.valueOf(Debug.getNativeHeapAllocatedSize()/1048576));
      params.put("heapPad", String.valueOf(Tools.getHeapPad()/1048576));
      
      Tracker.logEvent("started", params);

      Log.v("highestCameraSize"
          , (preview.getHighestCameraSize().width + "x" + preview.getHighestCameraSize().height));
      Log.v("heapPad"
          , String.valueOf(Tools.getHeapPad()/1048576));

    } catch (Exception e) {
      e.printStackTrace();
    }
	  
	}

	public static void logEvent(String eventId, HashMap<String,String> params) {
		if (enabled) {
			FlurryAgent.logEvent(eventId, params);
		}
	}

	public static void logEvent(String eventId) {
		if (enabled) {
			FlurryAgent.logEvent(eventId);
		}		
	}

	public static void onEndSession(Context _context) {
		if (enabled) {
			// Exceptions from ending the session are printed and swallowed so the caller's
			// lifecycle code goes on.
			try {
				FlurryAgent.onEndSession(_context);
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
	}

	public static void onError(String errorId, String message, String errorClass) {
		if (enabled) {
			FlurryAgent.onError(errorId, message, errorClass);
		}
	}
	
	
	public static void logPushNotificationOpened(String alert, String pushHash) {
	  HashMap<String,String> params = new HashMap<String, String>();
	  params.put("alert", alert);
	  params.put("pushHash", pushHash);
    Tracker.logEvent("pushNotificationOpened", params);
	}
	
	
	public static void logPushNotificationOpened(String pushData) {
	  HashMap<String,String> params = new HashMap<String, String>();
	  // Expects a JSON object with alert and push_hash strings; if parsing fails or a key is
	  // missing, the event is still sent with whatever fields were read before, possibly none.
	  try {
      final JSONObject json = new JSONObject(pushData);
      params.put("alert", json.getString("alert"));
      params.put("pushHash", json.getString("push_hash"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Tracker.logEvent("pushNotificationOpened", params);
	}

}
