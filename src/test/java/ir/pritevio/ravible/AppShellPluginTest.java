/*
 * Checks the sign-in round trip through MainActivity on Robolectric. The bridge's WebViewClient
 * must claim only the sign-in start URL and open it in a Custom Tab with a fresh nonce added as
 * the "app" query parameter. A later VIEW link on the app's scheme must then load the site with
 * that nonce, and only once. A second test backdates the stored nonce in the "ravible_shell"
 * preferences and expects a cold start from the return link to stay on the bare site.
 */
package ir.pritevio.ravible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppShellPluginTest {

	/**
	 * The start URL that the client must hand to a tab; the first test also checks that a longer
	 * path, or this path inside another URL's query, is not claimed.
	 */
	private static final String SIGN_IN = "https://app-host.example/api/auth/google/start";

	/**
	 * A browser delivers the redirect back to the app as this VIEW intent;
	 * MainActivity.onNewIntent ignores any other action or scheme.
	 */
	private static Intent returnLink(String link) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
	}

	/** Hands the sign-in off through the bridge's WebViewClient and gives the tab's URL. */
	@SuppressWarnings("deprecation")
	private static Uri signIn(MainActivity activity, String url) {
		WebView web = activity.getBridge().getWebView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// True means the WebView does not load the URL itself, and an activity was started
		// instead, which getNextStartedActivity pops.
		assertTrue(client.shouldOverrideUrlLoading(web, url));
		Intent tab = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tab.getAction());
		// CustomTabsIntent puts EXTRA_SESSION on the intents it builds, so this tells a Custom Tab
		// from a plain browser intent.
		assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
		return tab.getData();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void signInOpensTabWithNonceAndReturnLoadsSiteOnce() {
		try (ActivityController<MainActivity> app = TestApp.start(null)) {
			MainActivity activity = app.get();
			WebView web = activity.getBridge().getWebView();
			assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, SIGN_IN + "/x"));
			assertFalse(shadowOf(web).getWebViewClient()
				.shouldOverrideUrlLoading(web, AppShellPlugin.SITE + "/library?api/auth/google/start"));

			// The existing query, from=home, must survive next to the added nonce.
			Uri tab = signIn(activity, SIGN_IN + "?from=home");
			assertEquals("home", tab.getQueryParameter("from"));
			String nonce = tab.getQueryParameter("app");
			// The nonce doubles as the failure message so a bad value is shown; the check requires
			// exactly 48 lowercase hex digits.
			assertTrue(nonce, nonce.matches("[0-9a-f]{48}"));

			// Trace: the link's path /done and encoded query to=%2Fhome are copied onto SITE
			// unchanged, and app=<nonce> is appended after them.
			app.newIntent(returnLink("ir.pritevio.ravible://auth/done?to=%2Fhome"));
			String loaded = AppShellPlugin.SITE + "/done?to=%2Fhome&app=" + nonce;
			assertEquals(loaded, shadowOf(web).getLastLoadedUrl());

			// The first return took the nonce, so this link finds none and the last loaded URL
			// does not change.
			app.newIntent(returnLink("ir.pritevio.ravible://auth/again"));
			assertEquals(loaded, shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void nonceOlderThanFifteenMinutesGivesNothing() {
		try (ActivityController<MainActivity> app = TestApp.start(null)) {
			// Opening the tab stores a pending nonce; the activity is closed so the next start is
			// a cold one.
			signIn(app.get(), SIGN_IN);
		}
		// Issued 16 minutes ago.
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("ravible_shell", Context.MODE_PRIVATE);
		// commit writes synchronously, so the backdated time is stored before the next activity
		// reads it; 16 * 60 * 1000 is 960000 ms, one minute past fifteen.
		prefs.edit().putLong("auth_nonce_at", System.currentTimeMillis() - 16 * 60 * 1000L).commit();
		try (ActivityController<MainActivity> app = TestApp.start(returnLink("ir.pritevio.ravible://auth/done"))) {
			// The expired nonce is refused, so nothing is loaded after the bridge's start page.
			assertEquals(AppShellPlugin.SITE, shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl());
		}
	}
}
