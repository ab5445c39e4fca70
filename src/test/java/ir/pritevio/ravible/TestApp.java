package ir.pritevio.ravible;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the app as Android and the web layer would: MainActivity on a device with a WebView, plugin
 * calls through the bridge, started services, and the system's media session service.
 */
final class TestApp {

	private TestApp() {}

	static ActivityController<MainActivity> start(Intent intent) {
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "120.0.6099.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** The static state that a new process starts with; Robolectric keeps it from test to test. */
	static void newProcess() throws ReflectiveOperationException {
		setStatic(BackgroundAudioService.class, "instance", null);
		setStatic(BackgroundAudioService.class, "listener", null);
		setStatic(BackgroundAudioService.class, "webDetached", false);
		setStatic(BackgroundAudioPlugin.class, "askedNotifications", false);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The web layer's message to a plugin, through the WebView's "androidBridge"; gives the reply. */
	static JSObject call(MainActivity app, String plugin, String method, String options) throws Exception {
		JSObject message = new JSObject();
		message.put("callbackId", method);
		message.put("pluginId", plugin);
		message.put("methodName", method);
		message.put("options", new JSObject(options));
		WebView web = app.getBridge().getWebView();
		((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(message.toString());
		idle();
		return reply(app);
	}

	/** What last reached the web layer through window.Capacitor.fromNative(...), if anything. */
	static JSObject reply(MainActivity app) throws Exception {
		String js = shadowOf(app.getBridge().getWebView()).getLastEvaluatedJavascript();
		return js == null ? null : new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
	}

	/** Runs what the plugins' thread and then the main thread have queued. */
	static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if ("CapacitorPlugins".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates the service and runs its first start intent, as Android would. */
	static ServiceController<BackgroundAudioService> runService(Intent intent) {
		return Robolectric.buildService(BackgroundAudioService.class, intent).create().startCommand(0, 1);
	}

	/** Runs the service intent that was started last. */
	static ServiceController<BackgroundAudioService> runStartedService() {
		return runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** A private field's value, looked up along the class hierarchy. */
	static Object field(Object target, String name) throws ReflectiveOperationException {
		for (Class<?> type = target.getClass(); ; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException notHere) {
				if (type.getSuperclass() == null) throw notHere;
			}
		}
	}

	/** The playback state that the service's session publishes, as a media controller reads it. */
	static PlaybackStateCompat state(BackgroundAudioService service) {
		return new MediaControllerCompat(service, service.getSessionToken()).getPlaybackState();
	}

	/**
	 * The metadata that the service's session publishes; a framework controller reads it from the
	 * system's media session service, which Robolectric does not carry.
	 */
	static MediaMetadataCompat metadata(BackgroundAudioService service) throws ReflectiveOperationException {
		return (MediaMetadataCompat) field(field(field(service, "session"), "mImpl"), "mMetadata");
	}

	/** The system's part: a media controller's command reaches the service's session. */
	static void dispatch(BackgroundAudioService service, String command, Object... args) throws Exception {
		MediaSession session = (MediaSession) ((MediaSessionCompat) field(service, "session")).getMediaSession();
		Object[] all = new Object[args.length + 1];
		all[0] = new MediaSessionManager.RemoteUserInfo("com.android.systemui", Process.myPid(), Process.myUid());
		System.arraycopy(args, 0, all, 1, args.length);
		for (Method method : MediaSession.class.getDeclaredMethods()) {
			if (method.getName().equals(command) && method.getParameterCount() == all.length) {
				method.setAccessible(true);
				method.invoke(session, all);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
