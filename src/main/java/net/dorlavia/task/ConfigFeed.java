/*
 * Holds remote configuration in a lazily created shared instance: an SVG feed URL and a map from
 * popup id to popup URL. loadFeedAndCreateInstance fetches JSON with Ion from the URL in the
 * configFeedUrl preference, or the built-in default, fills the shared instance and then calls the
 * listener. On a request error the instance stays unchanged and the listener is not called.
 */
package net.dorlavia.task;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.HashMap;

import net.dorlavia.lib.Tools;

public class ConfigFeed {
	private static ConfigFeed configFeed;
	private HashMap<String, String> popupWindows;
	private String svgFeedUrlBasic;

	/**
	 * Until a load succeeds, both getters of the shared instance return null.
	 */
	public static ConfigFeed getInstance() {
		if (configFeed == null) {
			configFeed = new ConfigFeed();
		}
		return configFeed;
	}

	public static void loadFeedAndCreateInstance(Context context, final ConfigFeedListener listener) {
		String url = Tools.getPreference("configFeedUrl", "https://raw.github.com/example-user/CutoutCamConfiguration/master/config_3_10.json", context);
		Ion.with(context)
				.load(url)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						ConfigFeed config = getInstance();
						if (e == null) {
							config.setSvgFeedUrlBasic(result.get("svg_feed_url_basic").getAsString());

							JsonArray popups = result.getAsJsonArray("popup_windows");
							HashMap<String, String> popupHashmap = new HashMap<>();

							// A repeated popup id keeps the URL of its last entry, since put
							// replaces the earlier value.
							for (JsonElement element : popups) {
								JsonObject popup = (JsonObject) element;

								popupHashmap.put(popup.get("id").getAsString(), popup.get("url").getAsString());
							}

							config.setPopupWindows(popupHashmap);
							listener.onConfigFeedLoaded(config);
						}
					}
				});
	}

	protected void setPopupWindows(HashMap<String, String> _popupWindows) {
		popupWindows = _popupWindows;
	}

	public HashMap<String, String> getPopupWindows() {
		return popupWindows;
	}

	public String getSvgFeedUrlBasic() {
		return svgFeedUrlBasic;
	}

	public void setSvgFeedUrlBasic(String _svgFeedUrlBasic) {
		svgFeedUrlBasic = _svgFeedUrlBasic;
	}

	public interface ConfigFeedListener {
		public void onConfigFeedLoaded(ConfigFeed config);
	}
}
