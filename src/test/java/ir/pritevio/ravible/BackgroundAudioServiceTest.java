/*
 * Runs BackgroundAudioService directly with the intents the plugin sends, using Robolectric's
 * MediaPlayer shadow and looper clock. It covers defaults for partial pushes, a position that
 * advances only while playing and stops at the duration, the hand-off of a playing stream to a
 * native MediaPlayer when the app's task is removed, native controls, completion and errors,
 * takeOver returning state to a reopened page, and a fresh service offering and resuming the saved
 * track. Each created player's shadow is kept in players in creation order, and time moves only
 * through waitFor.
 */
package ir.pritevio.ravible;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.LoadedChildren;
import androidx.media.MediaBrowserServiceCompat.BrowserRoot;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The service's own jobs: position rules, native playback once the app is gone, take-over, resumption. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioServiceTest {

	private static final String STREAM = "https://media-host.example/t1.mp3";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void newProcess() throws Exception {
		TestApp.newProcess();
		// Robolectric's MediaPlayer: every stream lasts 3 minutes and prepares in half a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(180_000, 500));
		// Records each MediaPlayer as it is built, so tests read the first native player as
		// players.get(0) and a second as get(1).
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** A metadata push as BackgroundAudioPlugin.update sends it. */
	private Intent push(String title, long positionMs, boolean playing) {
		// Every push names track t1 with a 180 s duration, matching the shadow's stream length, so
		// only title, position and playing vary.
		return new Intent(context, BackgroundAudioService.class)
			.setAction(BackgroundAudioService.ACTION_START)
			.putExtra(BackgroundAudioService.EXTRA_TITLE, title)
			.putExtra(BackgroundAudioService.EXTRA_TRACK_ID, "t1")
			.putExtra(BackgroundAudioService.EXTRA_STREAM_URL, STREAM)
			.putExtra(BackgroundAudioService.EXTRA_POSITION_MS, positionMs)
			.putExtra(BackgroundAudioService.EXTRA_DURATION_MS, 180_000L)
			.putExtra(BackgroundAudioService.EXTRA_PLAYING, playing);
	}

	private Intent control(String action) {
		return new Intent(context, BackgroundAudioService.class).setAction(action);
	}

	private static void waitFor(long ms) {
		// idleFor advances the main looper's clock and runs each message due by then, delayed ones
		// included; waitFor(0) runs only what is already due.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The web player plays; then the app's task is removed, and after a second the native player
	 * has prepared (half a second) and played for half a second.
	 */
	private ServiceController<BackgroundAudioService> playingNatively(long positionMs) {
		ServiceController<BackgroundAudioService> controller = TestApp.runService(push("Song", positionMs, true));
		// A null task is enough here; removing the task is what makes the service start its native
		// player.
		controller.get().onTaskRemoved(null);
		// So a resume point P reads P + 500 ms afterwards; 60000 gives 60500.
		waitFor(1000);
		return controller;
	}

	private long savedPositionMs() {
		// The resume position shares its key with the position extra; -1 means nothing was saved.
		return context.getSharedPreferences("ravible_resume", Context.MODE_PRIVATE)
			.getLong(BackgroundAudioService.EXTRA_POSITION_MS, -1);
	}

	@Test
	public void pushKeepsTrackAndStreamButDefaultsTitleArtistAndArtwork() throws Exception {
		ServiceController<BackgroundAudioService> controller = TestApp.runService(push("Song", 0, true)
			.putExtra(BackgroundAudioService.EXTRA_ARTIST, "Singer"));
		// The second intent has no action and only an empty title: the title falls back to
		// "Ravible" and the artist to "", while the track id and stream from the first push stay.
		controller.withIntent(new Intent(context, BackgroundAudioService.class)
			.putExtra(BackgroundAudioService.EXTRA_TITLE, "")).startCommand(0, 2);
		MediaMetadataCompat metadata = TestApp.metadata(controller.get());
		assertEquals("Ravible", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
		assertEquals("", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
		assertEquals("t1", metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
		assertEquals(STREAM, context.getSharedPreferences("ravible_resume", Context.MODE_PRIVATE)
			.getString(BackgroundAudioService.EXTRA_STREAM_URL, null));
		assertEquals(PlaybackStateCompat.STATE_PLAYING, TestApp.state(controller.get()).getState());
	}

	@Test
	public void positionRunsOnWhilePlayingAndStopsAtTheDuration() {
		ServiceController<BackgroundAudioService> playing = TestApp.runService(push("Song", 170_000, true));
		// Trace: playing from 170 s, four seconds later the session reads 174000 ms.
		waitFor(4000);
		// An intent with no extras, delivered only so the state is read after a start command.
		Intent refresh = new Intent(context, BackgroundAudioService.class);
		assertEquals(174_000, TestApp.state(playing.withIntent(refresh).startCommand(0, 2).get()).getPosition());
		// Another 20 s would reach 194 s, but the saved position stops at the 180 s duration.
		waitFor(20_000);
		// Destroying the service saves its position to the resume preferences.
		playing.destroy();
		assertEquals(180_000, savedPositionMs());

		ServiceController<BackgroundAudioService> paused = TestApp.runService(push("Song", 10_000, false));
		// Paused, five seconds pass and the position stays at 10 s.
		waitFor(5000);
		paused.destroy();
		assertEquals(10_000, savedPositionMs());
	}

	@Test
	public void closingTheAppHandsThePlayingStreamToNativePlayerAtItsPosition() throws Exception {
		try (ActivityController<MainActivity> app = TestApp.start(null)) {
			TestApp.call(app.get(), "BackgroundAudio", "addListener", "{eventName:'controlAction'}");
			TestApp.call(app.get(), "BackgroundAudio", "update",
				"{title:'Song',trackId:'t1',streamUrl:'" + STREAM + "',position:42,playing:true}");
			BackgroundAudioService service = TestApp.runStartedService().get();
			// The web player plays three seconds from 42 s before the task is removed.
			waitFor(3000);

			service.onTaskRemoved(null);
			TestApp.idle();
			// The page is told to pause so its own player stops while the native one takes over.
			assertEquals("pause", TestApp.reply(app.get()).getJSObject("data").getString("action"));
			ShadowMediaPlayer player = players.get(0);
			assertEquals(Uri.parse(STREAM), player.getSourceUri());
			// The session reads BUFFERING until the native player has prepared.
			assertEquals(PlaybackStateCompat.STATE_BUFFERING, TestApp.state(service).getState());

			waitFor(1000);
			assertEquals(State.STARTED, player.getState());
			assertEquals(PlaybackStateCompat.STATE_PLAYING, TestApp.state(service).getState());
			// Trace: 42 s plus 3 s of web play is 45000 ms, plus 500 ms of native play after the
			// 500 ms prepare gives 45500.
			assertEquals(45_500, player.getCurrentPositionRaw());
		}
	}

	@Test
	public void nativeControlsPausePlaySeekRestartOpenAppAndStop() throws Exception {
		ServiceController<BackgroundAudioService> controller = playingNatively(60_000);
		BackgroundAudioService service = controller.get();
		ShadowMediaPlayer player = players.get(0);

		controller.withIntent(control(BackgroundAudioService.ACTION_PAUSE)).startCommand(0, 2);
		assertEquals(State.PAUSED, player.getState());
		assertEquals(PlaybackStateCompat.STATE_PAUSED, TestApp.state(service).getState());
		controller.withIntent(control(BackgroundAudioService.ACTION_PLAY)).startCommand(0, 3);
		assertEquals(State.STARTED, player.getState());

		// A session seek goes straight to the native player, in milliseconds.
		TestApp.dispatch(service, "dispatchSeekTo", 90_000L);
		assertEquals(90_000, player.getCurrentPositionRaw());
		controller.withIntent(control(BackgroundAudioService.ACTION_PREV)).startCommand(0, 4);
		// PREV restarts the track at 0; waitFor(0) runs messages already due before the position
		// is read.
		waitFor(0);
		assertEquals(0, player.getCurrentPositionRaw());

		// NEXT opens MainActivity rather than skipping, and the native player keeps playing.
		controller.withIntent(control(BackgroundAudioService.ACTION_NEXT)).startCommand(0, 5);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(State.STARTED, player.getState());

		// Another app takes the audio focus.
		AudioManager audio = context.getSystemService(AudioManager.class);
		// Calls the listener the service gave with its last focus request, as another app taking
		// focus for good would.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals(State.PAUSED, player.getState());

		controller.withIntent(control(BackgroundAudioService.ACTION_PLAY)).startCommand(0, 6);
		// Play resumes from the 0 set by PREV, so five seconds of play leave 5000 ms to be saved
		// on stop.
		waitFor(5000);
		controller.withIntent(control(BackgroundAudioService.ACTION_STOP)).startCommand(0, 7);
		// END shows the player was released.
		assertEquals(State.END, player.getState());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(5000, savedPositionMs());
	}

	@Test
	public void pauseWhileTheNativeStreamPreparesHoldsItUntilPlay() {
		ServiceController<BackgroundAudioService> controller = TestApp.runService(push("Song", 60_000, true));
		controller.get().onTaskRemoved(null);
		// PAUSE arrives before the 500 ms prepare has finished.
		controller.withIntent(control(BackgroundAudioService.ACTION_PAUSE)).startCommand(0, 2);
		waitFor(1000);
		// The player is prepared but not started, and the session already reads PAUSED.
		assertEquals(State.PREPARED, players.get(0).getState());
		assertEquals(PlaybackStateCompat.STATE_PAUSED, TestApp.state(controller.get()).getState());
		controller.withIntent(control(BackgroundAudioService.ACTION_PLAY)).startCommand(0, 3);
		assertEquals(State.STARTED, players.get(0).getState());
		// No time has passed since PLAY, so the player sits at the resume point, 60000 ms.
		assertEquals(60_000, players.get(0).getCurrentPositionRaw());

		// Paused and played again while a new player prepares: it starts once prepared.
		controller.withIntent(control(BackgroundAudioService.ACTION_STOP)).startCommand(0, 4);
		// After STOP, RESUME_NATIVE builds a second player from the saved track; PAUSE and then
		// PLAY both land while it prepares.
		controller.withIntent(control(BackgroundAudioService.ACTION_RESUME_NATIVE)).startCommand(0, 5);
		controller.withIntent(control(BackgroundAudioService.ACTION_PAUSE)).startCommand(0, 6);
		controller.withIntent(control(BackgroundAudioService.ACTION_PLAY)).startCommand(0, 7);
		waitFor(1000);
		// The last command before preparing decides: the new player starts once ready.
		assertEquals(State.STARTED, players.get(1).getState());
	}

	@Test
	public void nativeCompletionRewindsAndPlayerErrorReleases() throws Exception {
		// Native play is at 170.5 s of a 180 s stream, so ten more seconds pass the end.
		ServiceController<BackgroundAudioService> controller = playingNatively(170_000);
		BackgroundAudioService service = controller.get();
		ShadowMediaPlayer player = players.get(0);

		waitFor(10_000);
		assertEquals(State.PLAYBACK_COMPLETED, player.getState());
		assertEquals(PlaybackStateCompat.STATE_PAUSED, TestApp.state(service).getState());
		// Completion rewinds: the session reads PAUSED at 0, and 0 is saved as the resume point.
		assertEquals(0, TestApp.state(service).getPosition());
		assertEquals(0, savedPositionMs());

		controller.withIntent(control(BackgroundAudioService.ACTION_PLAY)).startCommand(0, 2);
		assertEquals(State.STARTED, player.getState());
		assertEquals(0, player.getCurrentPositionRaw());
		// A player error releases the player and leaves the session paused.
		player.invokeErrorListener(1, 0);
		assertEquals(State.END, player.getState());
		assertEquals(PlaybackStateCompat.STATE_PAUSED, TestApp.state(service).getState());
	}

	@Test
	public void takeOverReturnsNativeStateAndReleasesThePlayer() throws Exception {
		BackgroundAudioService service = playingNatively(60_000).get();
		// Native play reads 60.5 s, and two more seconds make 62.5 s.
		waitFor(2000);
		try (ActivityController<MainActivity> app = TestApp.start(null)) {
			// takeOver gives the reopened page active, the track id, the position in seconds and
			// whether it was playing, and releases the native player.
			JSObject handoff = TestApp.call(app.get(), "BackgroundAudio", "takeOver", "{}").getJSObject("data");
			assertTrue(handoff.getBoolean("active"));
			assertEquals("t1", handoff.getString("trackId"));
			assertEquals(62.5, handoff.getDouble("position"), 0.1);
			assertTrue(handoff.getBoolean("playing"));
			assertEquals(State.END, players.get(0).getState());

			// A second call finds nothing to hand back, so the data holds only active false.
			handoff = TestApp.call(app.get(), "BackgroundAudio", "takeOver", "{}").getJSObject("data");
			assertFalse(handoff.getBoolean("active"));
			assertEquals(1, handoff.length());
		}
		// The take-over position is saved, within 100 ms.
		assertEquals(62_500, savedPositionMs(), 100);
		// The controller never destroys this service, so onDestroy is called directly.
		service.onDestroy();
	}

	@Test
	public void freshServiceOffersLastTrackToMediaBrowsersAndResumesItNatively() throws Exception {
		ServiceController<BackgroundAudioService> earlier = TestApp.runService(push("Song", 30_000, false));
		// A paused push then destroy saves Song at 30 s as the resume track.
		earlier.destroy();

		// Created with no start command, as when a media browser binds to the service.
		ServiceController<BackgroundAudioService> controller = Robolectric.buildService(BackgroundAudioService.class).create();
		BackgroundAudioService service = controller.get();
		// The fresh service restores metadata and position from the saved track.
		assertEquals("Song", TestApp.metadata(service).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
		assertEquals(30_000, TestApp.state(service).getPosition());

		Bundle recent = new Bundle();
		recent.putBoolean(BrowserRoot.EXTRA_RECENT, true);
		// EXTRA_RECENT is a media browser's request for the recently played item; with a saved
		// track the root id is "recent".
		BrowserRoot root = service.onGetRoot("com.android.systemui", Process.myUid(), recent);
		assertEquals("recent", root.getRootId());
		// LoadedChildren collects what onLoadChildren sends: one playable item, t1.
		List<MediaItem> items = LoadedChildren.of(service, root.getRootId());
		assertEquals(1, items.size());
		assertEquals("t1", items.get(0).getMediaId());
		assertTrue(items.get(0).isPlayable());

		// Playing the item by id starts the service with RESUME_NATIVE instead of playing in
		// place; the test delivers that intent next.
		TestApp.dispatch(service, "dispatchPlayFromMediaId", "t1", new Bundle());
		Intent resume = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BackgroundAudioService.ACTION_RESUME_NATIVE, resume.getAction());
		controller.withIntent(resume).startCommand(0, 1);
		waitFor(1000);
		assertEquals(Uri.parse(STREAM), players.get(0).getSourceUri());
		assertEquals(State.STARTED, players.get(0).getState());
		// 30000 ms resume point plus 500 ms of play after the prepare.
		assertEquals(30_500, players.get(0).getCurrentPositionRaw());
	}

	@Test
	public void headsetPlayAfterTheAppIsGoneKeepsTheServiceToResumeNatively() throws Exception {
		// Saves a paused resume track before the app is gone.
		TestApp.runService(push("Song", 30_000, false)).destroy();
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
			.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		// The button is the service's first start intent; the service must not stop itself before
		// the session has seen the key.
		ServiceController<BackgroundAudioService> controller = TestApp.runService(button);
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());

		// The system hands the key to the session only after the start command has returned.
		TestApp.dispatch(controller.get(), "dispatchMediaButton", button);
		// Runs the intent the key started, with start id 2.
		controller.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
		waitFor(1000);
		assertEquals(State.STARTED, players.get(0).getState());
	}

	@Test
	public void withoutStreamThereIsNothingToResume() {
		ServiceController<BackgroundAudioService> controller = Robolectric.buildService(BackgroundAudioService.class).create();
		Bundle recent = new Bundle();
		recent.putBoolean(BrowserRoot.EXTRA_RECENT, true);
		// With no saved stream there is no root for a recent-item request.
		assertNull(controller.get().onGetRoot("com.android.systemui", Process.myUid(), recent));

		controller.withIntent(control(BackgroundAudioService.ACTION_RESUME_NATIVE)).startCommand(0, 1);
		// RESUME_NATIVE with nothing to play stops the service and creates no MediaPlayer.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertTrue(players.isEmpty());
	}

	@Test
	public void metadataPushAfterTheAppIsGoneIsIgnored() throws Exception {
		ServiceController<BackgroundAudioService> controller = playingNatively(60_000);
		// Once playing natively, a push from the page changes neither the title nor the playing
		// player.
		controller.withIntent(push("Other", 0, false)).startCommand(0, 2);
		assertEquals("Song", TestApp.metadata(controller.get()).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
		assertEquals(State.STARTED, players.get(0).getState());
	}

	@Test
	public void resumePointOfOneSecondOrLessPlaysFromTheStart() {
		// Trace: a resume point of 1000 ms starts at 0, so after 500 ms of play the player reads
		// 500, not 1500.
		playingNatively(1000);
		assertEquals(State.STARTED, players.get(0).getState());
		assertEquals(500, players.get(0).getCurrentPositionRaw());
	}
}
