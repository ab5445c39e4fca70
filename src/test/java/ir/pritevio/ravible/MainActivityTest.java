/*
 * Checks that a started MainActivity has both the AppShell and BackgroundAudio plugins on its
 * bridge, looked up by name, and that the WebView's current URL is AppShellPlugin.SITE, the site
 * the app opens on.
 */
package ir.pritevio.ravible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithBothPluginsOnTheSite() {
		try (ActivityController<MainActivity> app = TestApp.start(null)) {
			Bridge bridge = app.get().getBridge();
			assertNotNull(bridge.getPlugin("AppShell"));
			assertNotNull(bridge.getPlugin("BackgroundAudio"));
			assertEquals(AppShellPlugin.SITE, bridge.getWebView().getUrl());
		}
	}
}
