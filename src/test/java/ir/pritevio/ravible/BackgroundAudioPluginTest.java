/*
 * Drives the BackgroundAudio plugin through the bridge as the web layer would, then runs the
 * service intents it starts to check what the system sees: the foreground notification, the
 * session's state and metadata, and the saved resume track. It also checks how update turns
 * options into intent extras with defaults, that stop makes the service stop itself and clear its
 * notification, and that notification buttons, session commands, a headset key and the
 * becoming-noisy broadcast come back to the page as controlAction events. Static state is reset
 * before each test, and a local HTTP server serves the artwork.
 */
package ir.pritevio.ravible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The web layer's jobs: now playing, stop, and the system's controls coming back as events. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioPluginTest {

	/**
	 * The JSON is left without its closing brace so a test can append fields such as artwork
	 * before closing it. Position and duration are in seconds: 12.5 and 200 become 12500 and
	 * 200000 ms in the service.
	 */
	private static final String TRACK = "{title:'Song',artist:'Singer',trackId:'t1',"
		+ "streamUrl:'https://media-host.example/t1.mp3',position:12.5,duration:200,playing:true";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set only by the artwork test; the After method stops it even when an assertion fails, so its
	 * port is freed.
	 */
	private HttpServer artServer;

	@Before
	public void newProcess() throws Exception {
		// Without this reset, the once-per-process permission check at the end of the first test
		// would depend on which tests ran before it.
		TestApp.newProcess();
	}

	@After
	public void stopArtServer() {
		// A delay of 0 closes the server at once without waiting on open exchanges.
		if (artServer != null) artServer.stop(0);
	}

	/**
	 * TestApp.call uses the method name as callback id, so an event with callbackId "addListener"
	 * is one sent to the listener that the test registered.
	 */
	private static String lastAction(MainActivity app) throws Exception {
		JSObject event = TestApp.reply(app);
		assertEquals("addListener", event.getString("callbackId"));
		return event.getJSObject("data").getString("action");
	}

	@Test
	public void updateStartsForegroundServiceWithNotificationSessionArtworkAndSavedTrack() throws Exception {
		// The app's own notification icon serves as the artwork, so a real PNG is decoded into a
		// bitmap.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_stat_ravible.png"));
		// Port 0 lets the system pick a free port, read back when the URL is built.
		artServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		artServer.createContext("/art.png", exchange -> {
			// The exact length given here makes a fixed-length response, so it must match the
			// bytes written next.
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		artServer.start();
		String art = "http://127.0.0.1:" + artServer.getAddress().getPort() + "/art.png";

		try (ActivityController<MainActivity> app = TestApp.start(null)) {
			JSObject reply = TestApp.call(app.get(), "BackgroundAudio", "update", TRACK + ",artwork:'" + art + "'}");
			assertTrue(reply.getBoolean("success"));
			// By the time update has replied, the activity has asked for POST_NOTIFICATIONS.
			assertEquals(Manifest.permission.POST_NOTIFICATIONS,
				shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);

			// update only queues a service intent; running it here creates the service and
			// delivers the push as the system would.
			BackgroundAudioService service = TestApp.runStartedService().get();
			Notification notification = shadowOf(service).getLastForegroundNotification();
			assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("Singer", notification.extras.getString(Notification.EXTRA_TEXT));
			assertEquals("Previous", notification.actions[0].title);
			// With playing true, the middle action reads Pause.
			assertEquals("Pause", notification.actions[1].title);
			assertEquals("Next", notification.actions[2].title);
			assertEquals(PlaybackStateCompat.STATE_PLAYING, TestApp.state(service).getState());
			// 12.5 s times 1000 is 12500 ms.
			assertEquals(12500, TestApp.state(service).getPosition());
			assertEquals("Song", TestApp.metadata(service).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
			assertEquals(200000, TestApp.metadata(service).getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
			// The track id is kept in "ravible_resume" so a later fresh service can offer the
			// track again.
			assertEquals("t1", context.getSharedPreferences("ravible_resume", Context.MODE_PRIVATE)
				.getString("trackId", null));

			// The artwork is downloaded off the main thread, then shown.
			for (int i = 0; i < 500 && TestApp.metadata(service).getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) == null; i++) {
				// Up to 500 rounds of 10 ms, about five seconds, for the download thread; idle
				// then runs what it posted back to the main thread.
				Thread.sleep(10);
				TestApp.idle();
			}
			assertNotNull(TestApp.metadata(service).getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
			NotificationManager notifications = context.getSystemService(NotificationManager.class);
			// The notification posted under id 1001 must be reposted with the bitmap as its large
			// icon.
			assertNotNull(shadowOf(notifications).getNotification(1001).getLargeIcon());
		}

		// The permission is asked for once a process, so a new start of the app asks no more.
		try (ActivityController<MainActivity> app = TestApp.start(null)) {
			assertTrue(TestApp.call(app.get(), "BackgroundAudio", "start", TRACK + "}").getBoolean("success"));
			// Null means this activity asked for nothing, because the process-wide flag is still
			// set from the first start.
			assertNull(shadowOf(app.get()).getLastRequestedPermission());
		}
	}

	@Test
	public void pushTurnsSecondsIntoRoundedMillisecondsAndFillsDefaults() throws Exception {
		try (ActivityController<MainActivity> app = TestApp.start(null)) {
			// Trace: 1.2345 s is 1234.5 ms, rounded to 1235; the negative duration becomes -1;
			// missing title, artist and stream URL become "Ravible", "" and ""; playing counts as
			// true when absent.
			TestApp.call(app.get(), "BackgroundAudio", "update", "{position:1.2345,duration:-3}");
			// getNextStartedService pops the intent without running it, so only its extras are
			// checked.
			Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(1235, push.getLongExtra(BackgroundAudioService.EXTRA_POSITION_MS, 0));
			assertEquals(-1, push.getLongExtra(BackgroundAudioService.EXTRA_DURATION_MS, 0));
			assertEquals("Ravible", push.getStringExtra(BackgroundAudioService.EXTRA_TITLE));
			assertEquals("", push.getStringExtra(BackgroundAudioService.EXTRA_ARTIST));
			assertEquals("", push.getStringExtra(BackgroundAudioService.EXTRA_STREAM_URL));
			assertTrue(push.getBooleanExtra(BackgroundAudioService.EXTRA_PLAYING, false));

			TestApp.call(app.get(), "BackgroundAudio", "update", "{playing:false}");
			push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// Without a position the extra is -1, not 0.
			assertEquals(-1, push.getLongExtra(BackgroundAudioService.EXTRA_POSITION_MS, 0));
			assertFalse(push.getBooleanExtra(BackgroundAudioService.EXTRA_PLAYING, true));
		}
	}

	@Test
	public void stopEndsServiceAndRemovesNotification() throws Exception {
		try (ActivityController<MainActivity> app = TestApp.start(null)) {
			TestApp.call(app.get(), "BackgroundAudio", "update", TRACK + "}");
			ServiceController<BackgroundAudioService> service = TestApp.runStartedService();
			NotificationManager notifications = context.getSystemService(NotificationManager.class);
			// The running foreground service has posted exactly one notification.
			assertEquals(1, shadowOf(notifications).getAllNotifications().size());

			assertTrue(TestApp.call(app.get(), "BackgroundAudio", "stop", "{}").getBoolean("success"));
			// stop reaches the service as another started intent; running it with start id 2 makes
			// the service stop itself and cancel its notification.
			service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
			assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		}
	}

	@Test
	public void systemControlsReachWebLayerAsControlActions() throws Exception {
		try (ActivityController<MainActivity> app = TestApp.start(null)) {
			MainActivity web = app.get();
			// Registers the page's controlAction listener under callback id "addListener", which
			// lastAction checks.
			TestApp.call(web, "BackgroundAudio", "addListener", "{eventName:'controlAction'}");
			TestApp.call(web, "BackgroundAudio", "update", TRACK + "}");
			ServiceController<BackgroundAudioService> controller = TestApp.runStartedService();
			BackgroundAudioService service = controller.get();

			// The notification's buttons.
			Notification notification = shadowOf(service).getLastForegroundNotification();
			String[] buttons = { "prev", "pause", "next" };
			for (int i = 0; i < buttons.length; i++) {
				// Each button's PendingIntent holds a service intent; getSavedIntent recovers it,
				// and it runs with start ids 2, 3 and 4.
				controller.withIntent(shadowOf(notification.actions[i].actionIntent).getSavedIntent()).startCommand(0, 2 + i);
				// Lets the event reach the WebView before it is read.
				TestApp.idle();
				assertEquals(buttons[i], lastAction(web));
			}

			// The media session's transport controls.
			String[][] transport = { { "dispatchPlay", "play" }, { "dispatchPause", "pause" },
				{ "dispatchNext", "next" }, { "dispatchPrevious", "prev" } };
			for (String[] command : transport) {
				// dispatch calls MediaSession's internal dispatch methods as a system controller
				// would; each command maps to one action name.
				TestApp.dispatch(service, command[0]);
				assertEquals(command[1], lastAction(web));
			}
			TestApp.dispatch(service, "dispatchSeekTo", 90500L);
			assertEquals("seek", lastAction(web));
			// The seek event carries seconds, so 90500 ms becomes 90.5; reply reads the same last
			// event again for its data.
			assertEquals(90.5, TestApp.reply(web).getJSObject("data").getDouble("position"), 0);

			// A headset button: MediaButtonReceiver starts the service, the system hands the key on.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, MediaButtonReceiver.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
			TestApp.idle();
			// The receiver only forwards the button as a started service intent; the key reaches
			// the session separately through dispatchMediaButton.
			Intent button = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(Intent.ACTION_MEDIA_BUTTON, button.getAction());
			controller.withIntent(button).startCommand(0, 5);
			TestApp.dispatch(service, "dispatchMediaButton", button);
			assertEquals("play", lastAction(web));

			// Audio becoming noisy, such as headphones unplugged, must reach the page as a pause.
			context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			TestApp.idle();
			assertEquals("pause", lastAction(web));

			TestApp.dispatch(service, "dispatchStop");
			assertEquals("stop", lastAction(web));
			// A session stop both tells the page and ends the service.
			assertTrue(shadowOf(service).isStoppedBySelf());
		}
	}
}
