/*
 * Connects the web layer's playback state to BackgroundAudioService and sends the service's
 * control actions back. update, and start which calls it, pack the call's arguments into a START
 * intent for a foreground service, with seconds converted to milliseconds. stop sends STOP.
 * takeOver asks a running service instance to hand playback back and reports its track, position
 * in seconds and playing state. load registers a static listener on the service that emits
 * "controlAction" events, and handleOnDestroy removes it again.
 */
package ir.pritevio.ravible;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BackgroundAudio")
public class BackgroundAudioPlugin extends Plugin {

	/**
	 * Static, so the notification prompt is attempted at most once per process, even if the plugin
	 * is created again.
	 */
	private static boolean askedNotifications = false;

	@Override
	public void load() {
		// Relay control actions from the service to the web layer as "controlAction" events.
		BackgroundAudioService.setActionListener((action, positionMs) -> {
			final JSObject data = new JSObject();
			data.put("action", action);
			// A position is sent only when it is non-negative, converted from milliseconds to
			// seconds, so 90500 becomes 90.5.
			if (positionMs >= 0) data.put("position", positionMs / 1000.0);
			// notifyListeners is posted to the UI thread, whichever thread the service calls the
			// listener on.
			getActivity().runOnUiThread(() -> notifyListeners("controlAction", data));
		});
	}

	@PluginMethod
	public void update(PluginCall call) {
		// Does anything only on the first update call.
		ensureNotificationPermission();

		Intent intent = new Intent(getContext(), BackgroundAudioService.class)
			.setAction(BackgroundAudioService.ACTION_START)
			.putExtra(BackgroundAudioService.EXTRA_TITLE, call.getString("title", "Ravible"))
			.putExtra(BackgroundAudioService.EXTRA_ARTIST, call.getString("artist", ""))
			.putExtra(BackgroundAudioService.EXTRA_ARTWORK, call.getString("artwork", ""))
			.putExtra(BackgroundAudioService.EXTRA_TRACK_ID, call.getString("trackId", ""))
			.putExtra(BackgroundAudioService.EXTRA_STREAM_URL, call.getString("streamUrl", ""))
			.putExtra(BackgroundAudioService.EXTRA_PLAYING, Boolean.TRUE.equals(call.getBoolean("playing", true)))
			.putExtra(BackgroundAudioService.EXTRA_POSITION_MS, secondsToMs(call.getDouble("position")))
			.putExtra(BackgroundAudioService.EXTRA_DURATION_MS, secondsToMs(call.getDouble("duration")));

		try {
			// A failed start rejects with "service_start_failed" and returns early, so each call
			// is settled exactly once.
			ContextCompat.startForegroundService(getContext(), intent);
		} catch (Exception e) {
			call.reject("service_start_failed", e);
			return;
		}
		call.resolve();
	}

	@PluginMethod
	public void start(PluginCall call) {
		update(call);
	}

	@PluginMethod
	public void stop(PluginCall call) {
		Intent intent = new Intent(getContext(), BackgroundAudioService.class)
			.setAction(BackgroundAudioService.ACTION_STOP);
		try {
			getContext().startService(intent);
		} catch (Exception ignored) {}
		call.resolve();
	}

	@PluginMethod
	public void takeOver(PluginCall call) {
		// The service lookup and handoff run on the UI thread. "active" is false when no instance
		// exists or it returns no handoff.
		getActivity().runOnUiThread(() -> {
			JSObject result = new JSObject();
			BackgroundAudioService service = BackgroundAudioService.getInstance();
			Bundle handoff = service != null ? service.takeOverFromNative() : null;
			result.put("active", handoff != null);
			if (handoff != null) {
				result.put("trackId", handoff.getString(BackgroundAudioService.EXTRA_TRACK_ID, ""));
				result.put("position", handoff.getLong(BackgroundAudioService.EXTRA_POSITION_MS, 0) / 1000.0);
				result.put("playing", handoff.getBoolean(BackgroundAudioService.EXTRA_PLAYING, false));
			}
			call.resolve(result);
		});
	}

	// Null, NaN and negative values map to -1.
	private static long secondsToMs(Double seconds) {
		if (seconds == null || seconds.isNaN() || seconds < 0) return -1;
		// 1.2345 seconds is 1234.5 ms, which rounds to 1235.
		return Math.round(seconds * 1000.0);
	}

	private void ensureNotificationPermission() {
		if (askedNotifications) return;
		askedNotifications = true;
		// On API 33+ the playback notification needs POST_NOTIFICATIONS; ask once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
			&& ContextCompat.checkSelfPermission(getContext(),
				Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			// The flag is already set, so a denial here is never asked again during this process.
			ActivityCompat.requestPermissions(getActivity(),
				new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 9411);
		}
	}

	@Override
	protected void handleOnDestroy() {
		// Clearing the static listener stops events from reaching this destroyed plugin and drops
		// the service's reference to it.
		BackgroundAudioService.setActionListener(null);
		super.handleOnDestroy();
	}
}
