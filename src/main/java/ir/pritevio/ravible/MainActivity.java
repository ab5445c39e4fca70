package ir.pritevio.ravible;

import android.content.Intent;
import android.net.Uri;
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

	/**
	 * The sign-in comes back as a link on the app's own scheme. BridgeActivity.load hands the
	 * launch intent here too, so a cold start and a running app take the same path.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri link = intent != null ? intent.getData() : null;
		if (bridge == null || link == null || !Intent.ACTION_VIEW.equals(intent.getAction())
			|| !AppShellPlugin.SCHEME.equals(link.getScheme())) {
			return;
		}
		// The pending nonce is taken once; none, or an expired one, loads nothing.
		String nonce = AppShellPlugin.takeAuthNonce(this);
		if (nonce == null) return;
		Uri site = Uri.parse(AppShellPlugin.SITE).buildUpon()
			.encodedPath(link.getEncodedPath())
			.encodedQuery(link.getEncodedQuery())
			.appendQueryParameter("app", nonce)
			.build();
		bridge.getWebView().loadUrl(site.toString());
	}
}
