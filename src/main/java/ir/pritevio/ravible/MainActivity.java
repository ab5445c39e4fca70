package ir.pritevio.ravible;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: the web app in Capacitor's bridge, with the app's own plugins. */
public class MainActivity extends BridgeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Plugins must be registered before the bridge is built in super.onCreate.
		registerPlugin(AppShellPlugin.class);
		registerPlugin(BackgroundAudioPlugin.class);
		super.onCreate(savedInstanceState);
	}
}
