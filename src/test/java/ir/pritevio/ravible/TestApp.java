package ir.pritevio.ravible;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does, on a device with a WebView installed (the device's part). */
final class TestApp {

	private TestApp() {}

	static ActivityController<MainActivity> start(Intent intent) {
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "120.0.6099.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}
}
