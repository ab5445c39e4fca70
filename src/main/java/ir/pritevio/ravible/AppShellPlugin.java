/*
 * Intercepts WebView navigation to the sign-in start path and opens that page in a Custom Tab,
 * adding a single-use nonce as the "app" query parameter. shouldOverrideLoad decides for each URL,
 * and openGoogleSignIn generates the nonce, saves it with its issue time in private
 * SharedPreferences, then launches the tab. takeAuthNonce later reads the same two preference keys
 * once, clears them, and returns the nonce only within its validity window. The nonce must be
 * saved before launch so that the later read finds it.
 */
package ir.pritevio.ravible;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.SecureRandom;

/**
 * Opens the Google sign-in entry point in a Custom Tab instead of the WebView.
 *
 *  1. {@link #shouldOverrideLoad} intercepts the app's sign-in entry point.
 *  2. The sign-in URL opens in a Custom Tab with a freshly generated, single-use nonce
 *     appended as `app=<nonce>`; the nonce is stored locally and can be taken once
 *     via {@link #takeAuthNonce}.
 */
@CapacitorPlugin(name = "AppShell")
public class AppShellPlugin extends Plugin {

	static final String SITE = "https://app-host.example";

	static final String SCHEME = "ir.pritevio.ravible";

	private static final String PREFS = "ravible_shell";
	private static final String KEY_NONCE = "auth_nonce";
	private static final String KEY_NONCE_AT = "auth_nonce_at";

	// How long a stored nonce stays valid.
	private static final long NONCE_TTL_MS = 15 * 60 * 1000L;

	@Override
	public Boolean shouldOverrideLoad(Uri url) {
		// Null means this plugin takes no position on the load. Only an exact host and path match
		// is taken over, so the query string plays no part in matching.
		if (!"app-host.example".equals(url.getHost())) {
			return null;
		}
		if (!"/api/auth/google/start".equals(url.getPath())) {
			return null;
		}

		openGoogleSignIn(url);
		// True keeps the WebView from loading the URL itself, because the Custom Tab now shows it.
		return true;
	}

	private void openGoogleSignIn(Uri startUrl) {
		Context context = getContext();
		String nonce = newNonce();

		// Stored before the tab opens, together with its issue time.
		context
			.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
			.edit()
			.putString(KEY_NONCE, nonce)
			.putLong(KEY_NONCE_AT, System.currentTimeMillis())
			.apply();

		// appendQueryParameter keeps any query already on the start URL and adds "app" after it.
		Uri withNonce = startUrl.buildUpon().appendQueryParameter("app", nonce).build();

		// Tint the Custom Tab's own chrome to the app background.
		int bg = ContextCompat.getColor(context, R.color.ravible_bg);
		CustomTabsIntent tab = new CustomTabsIntent.Builder()
			.setDefaultColorSchemeParams(
				new CustomTabColorSchemeParams.Builder()
					.setToolbarColor(bg)
					.setNavigationBarColor(bg)
					.build()
			)
			.setShowTitle(true)
			.build();

		try {
			tab.launchUrl(getActivity(), withNonce);
		} catch (ActivityNotFoundException noBrowser) {
			// No Custom Tabs provider; fall back to a plain VIEW intent.
			try {
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW, withNonce));
			} catch (ActivityNotFoundException ignored) {
				// Nothing can open the page. Leave the current screen in place.
			}
		}
	}

	/**
	 * Read and clear the pending nonce. Cleared on read so it can only be used once;
	 * returns null if none is stored or it has expired.
	 */
	static String takeAuthNonce(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String nonce = prefs.getString(KEY_NONCE, null);
		long issuedAt = prefs.getLong(KEY_NONCE_AT, 0);

		// Both keys are removed before the expiry check, so the first call always discards the
		// stored value and any second call returns null.
		prefs.edit().remove(KEY_NONCE).remove(KEY_NONCE_AT).apply();

		// A missing issue time reads as 0, which makes the age huge and counts as expired. Issued
		// 16 minutes ago gives 960000 ms, which is more than 900000, so null is returned.
		if (nonce == null || System.currentTimeMillis() - issuedAt > NONCE_TTL_MS) {
			return null;
		}
		return nonce;
	}

	private static String newNonce() {
		// 24 random bytes, hex-encoded.
		byte[] bytes = new byte[24];
		new SecureRandom().nextBytes(bytes);
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// "%02x" turns each byte, negative ones too, into two lowercase hex digits, which
			// gives 48 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
