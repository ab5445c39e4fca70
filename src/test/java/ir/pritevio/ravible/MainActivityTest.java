package ir.pritevio.ravible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void installWebView() {
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "120.0.6099.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
	}

	@Test
	public void startsWithBothPluginsOnTheSite() {
		try (ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup()) {
			Bridge bridge = app.get().getBridge();
			assertNotNull(bridge.getPlugin("AppShell"));
			assertNotNull(bridge.getPlugin("BackgroundAudio"));
			assertEquals(AppShellPlugin.SITE, bridge.getWebView().getUrl());
		}
	}
}
