/*
 * Keeps a media session, a foreground media notification and a browsable "last played" item in
 * step with one audio stream. Playback is either relayed to a registered ActionListener or played
 * here by a MediaPlayer on the saved stream URL. Start intents, session callbacks, the noisy
 * broadcast and focus loss all land in the handle* methods. Those methods check first whether
 * nativePlayer exists, then whether a listener is set, and every state change ends in refresh().
 * Track fields and a position anchor are persisted to SharedPreferences, so a fresh onCreate
 * restores the last track. onTaskRemoved hands playing audio to the native player, and
 * takeOverFromNative hands it back.
 */
package ir.pritevio.ravible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Foreground service backing Ravible's background audio.
 *
 * It runs in one of two modes:
 *  - NATIVE: once the web layer is gone, the last known stream URL is played
 *    with a native MediaPlayer in this process.
 *  - WEB: the service is just the system media controller. Play/pause/seek/
 *    next/prev are forwarded as events to the registered ActionListener, and
 *    the web layer pushes metadata back via start intents to keep the
 *    session/notification in sync.
 */
public class BackgroundAudioService extends MediaBrowserServiceCompat {

    /**
     * These action strings are used both as start-intent actions and as the actions of the
     * notification PendingIntents; onStartCommand treats a missing action as ACTION_START.
     */
    public static final String ACTION_START = "ir.pritevio.ravible.START";
    public static final String ACTION_PLAY = "ir.pritevio.ravible.PLAY";
    public static final String ACTION_PAUSE = "ir.pritevio.ravible.PAUSE";
    public static final String ACTION_NEXT = "ir.pritevio.ravible.NEXT";
    public static final String ACTION_PREV = "ir.pritevio.ravible.PREV";
    public static final String ACTION_STOP = "ir.pritevio.ravible.STOP";
    public static final String ACTION_RESUME_NATIVE = "ir.pritevio.ravible.RESUME_NATIVE";

    /**
     * These keys serve three roles: intent extras, SharedPreferences keys in save/loadSaved, and
     * keys of the Bundle from takeOverFromNative. Renaming one means previously saved state is no
     * longer found.
     */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTIST = "artist";
    public static final String EXTRA_ARTWORK = "artwork";
    public static final String EXTRA_TRACK_ID = "trackId";
    public static final String EXTRA_STREAM_URL = "streamUrl";
    public static final String EXTRA_POSITION_MS = "positionMs";
    public static final String EXTRA_DURATION_MS = "durationMs";
    public static final String EXTRA_PLAYING = "playing";

    /** Reports media-key style actions to the web layer when running in WEB mode. */
    public interface ActionListener {
        /**
         * Called synchronously from emit; action is one of "play", "pause", "seek", "next", "prev"
         * or "stop", and value is -1 except for "seek", where it is the target position in ms.
         */
        void onAction(String action, long value);
    }

    // Static handles so the web bridge can talk to the live instance.
    private static ActionListener listener;
    private static BackgroundAudioService instance;
    /** Set when the task is removed; cleared once a listener attaches again. */
    private static boolean webDetached = false;

    /**
     * A non-null listener re-enables metadata pushes in onStartCommand; passing null only drops
     * the listener and leaves webDetached unchanged.
     */
    public static void setActionListener(ActionListener l) {
        listener = l;
        if (l != null) webDetached = false;
    }

    /** The web layer is alive and owns playback. */
    private static boolean webAlive() {
        // Whether the listener side is alive is judged solely by a listener being registered.
        return listener != null;
    }

    private static void emit(String action) {
        emit(action, -1L);
    }

    /**
     * The field is copied to a local first, so a setActionListener(null) between the check and the
     * call cannot cause a NullPointerException.
     */
    private static void emit(String action, long value) {
        ActionListener l = listener;
        if (l != null) l.onAction(action, value);
    }

    /** Live instance, or null when the service is not running. */
    static BackgroundAudioService getInstance() {
        return instance;
    }

    // —— MediaSession & playback state ——
    private MediaSessionCompat session;
    /**
     * Used to bring artwork download results back onto the main thread, where all other state is
     * touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private static final String CHANNEL_ID = "ravible_playback";
    /**
     * The same id is passed to startForeground and to notify, so every update replaces the
     * foreground notification instead of adding one.
     */
    private static final int NOTIF_ID = 1001;
    private static final String ROOT_MAIN = "root";
    /**
     * Returned by onGetRoot only for clients asking for recent media while a stream URL is known.
     */
    private static final String ROOT_RECENT = "recent";
    private static final String PREFS = "ravible_resume";
    /**
     * Cookies are read for this origin, and isMediaHostUrl matches stream hosts against its host.
     */
    private static final String MEDIA_ORIGIN = "https://media-host.example";

    // Tracked state mirrored into the session/notification.
    private String title = "Ravible";
    private String artist = "";
    private String artworkUrl = "";
    private String trackId = "";
    private String streamUrl = "";
    private boolean playing = false;
    /**
     * The playback position is derived rather than stored live: while playing, current =
     * positionMs + (now - positionAt), capped at durationMs (see currentPositionMs).
     */
    private long positionMs = 0;   // position anchor (at positionAt)
    private long durationMs = 0;
    private long positionAt = 0;   // elapsedRealtime when positionMs was anchored

    // NATIVE mode player.
    private MediaPlayer nativePlayer;
    private AudioFocusRequest focusRequest;
    /**
     * MediaPlayer position, seek and start calls are made only once this is true, that is, after
     * onPrepared has fired for the current player.
     */
    private boolean nativePrepared = false;
    /**
     * True from prepareAsync until onPrepared; while set, the session reports STATE_BUFFERING at
     * speed 0 even though playing is already true.
     */
    private boolean nativeBuffering = false;
    private Bitmap artworkBitmap;
    /**
     * Holds the URL whose download is in flight or done, so refresh() does not start a second
     * download for the same artwork.
     */
    private String artworkBitmapUrl;
    /**
     * Only while this is true does refresh() re-post the notification; otherwise the session alone
     * carries the state.
     */
    private boolean inForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createChannel();
        // Saved state is loaded before the session exists, so the first updateSessionState
        // publishes the restored title, position and duration.
        loadSaved();

        session = new MediaSessionCompat(this, "RavibleMediaSession");
        // Session transport controls go into the same handlers as the notification intents;
        // onPlayFromMediaId ignores the id because at most one item is ever exposed.
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { handlePlay(); }
            @Override public void onPlayFromMediaId(String mediaId, Bundle extras) { handlePlay(); }
            @Override public void onPause() { handlePause(); }
            @Override public void onSeekTo(long posMs) { handleSeek(posMs); }
            @Override public void onSkipToNext() { handleNext(); }
            @Override public void onSkipToPrevious() { handlePrev(); }
            @Override public void onStop() { handleStop(); }
        });
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        session.setSessionActivity(PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        session.setActive(true);
        // Exposing the token lets MediaBrowser clients connect to this session.
        setSessionToken(session.getSessionToken());
        updateSessionState();
        // The receiver is registered as not exported; onDestroy unregisters it.
        ContextCompat.registerReceiver(this, noisyReceiver,
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and an intent without an action are both handled as ACTION_START.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) action = ACTION_START;

        switch (action) {
            case ACTION_PLAY:
                // Each control path promotes the service to the foreground first, because a
                // service started with startForegroundService must call startForeground promptly.
                ensureForeground(); handlePlay(); return START_NOT_STICKY;
            case ACTION_PAUSE:
                ensureForeground(); handlePause(); return START_NOT_STICKY;
            case ACTION_NEXT:
                ensureForeground(); handleNext(); return START_NOT_STICKY;
            case ACTION_PREV:
                ensureForeground(); handlePrev(); return START_NOT_STICKY;
            case ACTION_STOP:
                // Stop skips promotion, because stopSelfCleanly removes the foreground state at
                // once.
                handleStop(); return START_NOT_STICKY;
            case ACTION_RESUME_NATIVE:
                // Started from our own process (task-removed / play hand-off).
                ensureForeground();
                startNativePlayer(); return START_NOT_STICKY;
            case Intent.ACTION_MEDIA_BUTTON:
                // Headset buttons / BT controller / lock-screen remotes are
                // routed through the session.
                ensureForeground();
                // handleIntent turns the key event into a call on the session callback set in
                // onCreate.
                MediaButtonReceiver.handleIntent(session, intent);
                // The session gets the key only after this returns. Nothing plays and no saved
                // stream could be resumed: don't keep the service alive.
                if (nativePlayer == null && !webAlive() && !playing && streamUrl.isEmpty()) {
                    stopSelfCleanly();
                }
                return START_NOT_STICKY;
            case ACTION_START:
            default:
                break;
        }

        // Ignore metadata pushes once the web layer has been detached.
        if (intent != null && intent.hasExtra(EXTRA_TITLE) && !webDetached) {
            applyWebUpdate(intent);
        }

        ensureForeground();
        refresh();
        return START_NOT_STICKY;
    }

    /** Apply metadata pushed by the web layer. */
    private void applyWebUpdate(Intent i) {
        // New metadata owns the session: any native player belongs to the
        // previous snapshot.
        if (nativePlayer != null) {
            releaseNative();
        }
        // Title, artist and artwork fall back to defaults when absent, but trackId and streamUrl
        // keep their previous values. A push without a stream URL therefore still leaves the last
        // URL available for native resume.
        title = orDefault(i.getStringExtra(EXTRA_TITLE), "Ravible");
        artist = orDefault(i.getStringExtra(EXTRA_ARTIST), "");
        artworkUrl = orDefault(i.getStringExtra(EXTRA_ARTWORK), "");
        trackId = orDefault(i.getStringExtra(EXTRA_TRACK_ID), trackId);
        streamUrl = orDefault(i.getStringExtra(EXTRA_STREAM_URL), streamUrl);
        // A missing playing extra counts as playing.
        playing = i.getBooleanExtra(EXTRA_PLAYING, true);
        // -1 marks an absent extra; any value of 0 or more re-anchors the position at the current
        // time.
        long pos = i.getLongExtra(EXTRA_POSITION_MS, -1);
        if (pos >= 0) setPosition(pos);
        long dur = i.getLongExtra(EXTRA_DURATION_MS, -1);
        if (dur >= 0) durationMs = dur;
        save();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Both values are read before the listener is cleared. resumeMusic is true only when the
        // listener side was playing, no native player exists and a stream URL is known.
        final boolean resumeMusic = playing && nativePlayer == null && !streamUrl.isEmpty();
        final long startPos = currentPositionMs();

        // Stop web-driven audio via the existing pause event.
        emit("pause");
        listener = null;       // web layer is gone
        webDetached = true;    // ignore its dying metadata pushes

        if (resumeMusic) {
            // Hand off to the native player so music survives closing the app.
            setPosition(startPos);
            save();
            startNativePlayer();
        } else if (nativePlayer == null) {
            stopSelfCleanly();
        }
        // If native is already running it owns playback; just leave it going.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The position is saved before releaseNative, while currentPositionMs can still read it
        // from a live player.
        save();
        releaseNative();
        // unregisterReceiver throws if the receiver is not registered; that failure is ignored.
        try { unregisterReceiver(noisyReceiver); } catch (Exception ignored) {}
        if (session != null) session.release();
        // The static handle is cleared only if it still points at this instance.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    // -------------------------------------------------------------------------
    // Action handling
    // -------------------------------------------------------------------------

    private void handlePlay() {
        // In native mode, play before preparation only sets playing again; the prepared callback
        // then starts playback.
        if (nativePlayer != null) {
            if (nativePrepared) {
                requestFocus();
                nativePlayer.start();
                setPosition(nativePlayer.getCurrentPosition());
            }
            playing = true;
            refresh();
            return;
        }
        if (webAlive()) {
            emit("play");
        } else if (!streamUrl.isEmpty()) {
            // Web layer is gone but we know the stream: resume natively through
            // a foreground-service start, or fall back to opening the app.
            try {
                Intent resume = new Intent(this, BackgroundAudioService.class).setAction(ACTION_RESUME_NATIVE);
                ContextCompat.startForegroundService(this, resume);
            } catch (Exception e) {
                openApp();
            }
        }
    }

    private void handlePause() {
        if (nativePlayer != null) {
            // playing is set to false even while the player is still preparing, so the prepared
            // callback does not start it; only a prepared player is paused and read for its
            // position.
            if (nativePrepared && nativePlayer.isPlaying()) nativePlayer.pause();
            playing = false;
            if (nativePrepared) setPosition(nativePlayer.getCurrentPosition());
            save();
            refresh();
        } else {
            emit("pause");
        }
    }

    private void handleSeek(long posMs) {
        if (nativePlayer != null) {
            if (nativePrepared) {
                // MediaPlayer.seekTo takes an int, so the long position is narrowed here.
                nativePlayer.seekTo((int) posMs);
                setPosition(posMs);
                refresh();
            }
        } else {
            // With no native player, the local anchor moves at once, so controllers show the new
            // position before the listener reports back.
            setPosition(posMs);
            refresh();
            emit("seek", posMs);
        }
    }

    private void handleNext() {
        // In native mode there is no queue, so "next" opens the app rather than skipping.
        if (nativePlayer != null) openApp(); else emit("next");
    }

    private void handlePrev() {
        // In native mode, "previous" restarts the current stream from 0 through the seek path.
        if (nativePlayer != null) handleSeek(0); else emit("prev");
    }

    private void handleStop() {
        if (nativePlayer != null) {
            // The position is captured before release, because afterwards currentPositionMs can
            // only extrapolate from the anchor.
            setPosition(currentPositionMs());
            save();
            releaseNative();
        } else {
            emit("stop");
        }
        playing = false;
        stopSelfCleanly();
    }

    private void openApp() {
        // NEW_TASK is required to start an activity from a service context.
        Intent i = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try { startActivity(i); } catch (Exception ignored) {}
    }

    // -------------------------------------------------------------------------
    // Native playback mode (web layer gone)
    // -------------------------------------------------------------------------

    private void startNativePlayer() {
        // Without a stream URL there is nothing to play, so the service stops itself.
        if (streamUrl.isEmpty()) {
            stopSelfCleanly();
            return;
        }
        // If a player already exists, it is resumed instead of being created again.
        if (nativePlayer != null) {
            handlePlay();
            return;
        }
        // The resume point is captured now, because positionMs may be re-anchored before
        // onPrepared fires.
        final long resumeMs = positionMs;

        nativePlayer = new MediaPlayer();
        nativePrepared = false;
        nativeBuffering = true;
        nativePlayer.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build());
        // A partial wake lock keeps the CPU running while the screen is off during playback.
        nativePlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        // Callbacks check against this reference so a stale player is ignored.
        final MediaPlayer player = nativePlayer;
        player.setOnPreparedListener(mp -> {
            // If releaseNative or a newer player has replaced this one, the callback leaves all
            // state untouched.
            if (nativePlayer != mp) return;
            nativePrepared = true;
            nativeBuffering = false;
            if (mp.getDuration() > 0) durationMs = mp.getDuration();
            // Resume points of one second or less are not seeked to. For example, a saved 500 ms
            // plays from 0, although the anchor is still set to 500.
            if (resumeMs > 1000) mp.seekTo((int) resumeMs);
            // A pause while preparing cleared playing; the player then waits for play.
            if (playing) {
                requestFocus();
                mp.start();
            }
            setPosition(resumeMs);
            refresh();
        });
        // On completion the position resets to 0 and is saved, and the player is kept, so a later
        // play restarts it with start().
        player.setOnCompletionListener(mp -> {
            playing = false;
            setPosition(0);
            save();
            refresh();
        });
        // Returning true marks the error as handled, which stops MediaPlayer from also calling the
        // completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            releaseNative();
            playing = false;
            refresh();
            return true;
        });

        try {
            // Send the WebView's cookies along with stream requests to the media host.
            Map<String, String> headers = new HashMap<>();
            // The cookie header is added only for https URLs on the media host or its subdomains.
            if (isMediaHostUrl(streamUrl)) {
                String cookie = CookieManager.getInstance().getCookie(MEDIA_ORIGIN);
                if (cookie != null) headers.put("Cookie", cookie);
            }
            headers.put("User-Agent", "RavibleApp/" + BuildConfig.VERSION_NAME + " (Android)");
            nativePlayer.setDataSource(this, Uri.parse(streamUrl), headers);
            // Preparation is asynchronous; the prepared listener seeks, takes focus and starts
            // playback unless paused meanwhile.
            nativePlayer.prepareAsync();
            // playing is set before preparation finishes, so the notification already shows Pause
            // while the session reports buffering.
            playing = true;
            refresh();
        } catch (Exception e) {
            releaseNative();
            playing = false;
            refresh();
        }
    }

    private void releaseNative() {
        // The field is cleared before release, so callbacks from this player see a mismatch; audio
        // focus is always abandoned, even when no player existed.
        MediaPlayer mp = nativePlayer;
        nativePlayer = null;
        nativePrepared = false;
        nativeBuffering = false;
        if (mp != null) {
            try { mp.release(); } catch (Exception ignored) {}
        }
        abandonFocus();
    }

    /**
     * Give the live session (native MediaPlayer) to the web layer. Returns the
     * player's resume state, or null if the native player is not running.
     */
    Bundle takeOverFromNative() {
        if (nativePlayer == null) return null;
        Bundle b = new Bundle();
        b.putString(EXTRA_TRACK_ID, trackId);
        // Position is read before releaseNative, while the live player is still the source; it is
        // then also stored as the anchor and saved.
        b.putLong(EXTRA_POSITION_MS, currentPositionMs());
        b.putBoolean(EXTRA_PLAYING, playing);
        setPosition(currentPositionMs());
        releaseNative();
        save();
        return b;
    }

    // -------------------------------------------------------------------------
    // Audio focus & noisy receiver
    // -------------------------------------------------------------------------

    private void requestFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        // On API 26 and above, one AudioFocusRequest is built once and reused, because
        // abandonAudioFocusRequest must receive the same object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            }
            // The focus result is not checked; playback starts either way.
            am.requestAudioFocus(focusRequest);
        } else {
            am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) am.abandonAudioFocusRequest(focusRequest);
        } else {
            am.abandonAudioFocus(focusListener);
        }
    }

    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        // Only permanent and transient loss pause; a duckable loss is ignored, and regaining focus
        // never resumes.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Focus loss pauses only the native player; playback driven by the listener is not
            // paused here.
            if (nativePlayer != null && playing) handlePause();
        }
    };

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Audio becoming noisy (for example, headphones unplugged) pauses in either mode; with
            // no native player this becomes a "pause" event.
            if (playing) handlePause();
        }
    };

    // -------------------------------------------------------------------------
    // Position helpers
    // -------------------------------------------------------------------------

    private void setPosition(long ms) {
        // Negative positions clamp to 0, and the anchor time is always reset with the position.
        positionMs = Math.max(0, ms);
        positionAt = SystemClock.elapsedRealtime();
    }

    private long currentPositionMs() {
        // A prepared native player is authoritative while it plays; its value is returned
        // unclamped. Paused or completed, the anchor holds the position (0 after completion).
        if (nativePlayer != null && nativePrepared && playing) {
            try { return nativePlayer.getCurrentPosition(); } catch (Exception ignored) {}
        }
        long pos = positionMs;
        // Example: positionMs 30000, anchored 5000 ms ago, playing: 35000. With durationMs 32000
        // the result is capped to 32000. A positionAt of 0 means never anchored, so no time is
        // added.
        if (playing && positionAt > 0) pos += SystemClock.elapsedRealtime() - positionAt;
        if (durationMs > 0) pos = Math.min(pos, durationMs);
        return pos;
    }

    // -------------------------------------------------------------------------
    // Persistence — survive force-kill
    // -------------------------------------------------------------------------

    private void save() {
        // Without a stream URL nothing is written, and earlier saved state stays in place.
        if (streamUrl.isEmpty()) return;
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString(EXTRA_TITLE, title)
            .putString(EXTRA_ARTIST, artist)
            .putString(EXTRA_ARTWORK, artworkUrl)
            .putString(EXTRA_TRACK_ID, trackId)
            .putString(EXTRA_STREAM_URL, streamUrl)
            .putLong(EXTRA_POSITION_MS, currentPositionMs())
            .putLong(EXTRA_DURATION_MS, durationMs)
            .apply();
    }

    private void loadSaved() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        title = p.getString(EXTRA_TITLE, title);
        artist = p.getString(EXTRA_ARTIST, artist);
        artworkUrl = p.getString(EXTRA_ARTWORK, artworkUrl);
        trackId = p.getString(EXTRA_TRACK_ID, trackId);
        streamUrl = p.getString(EXTRA_STREAM_URL, streamUrl);
        // The anchor is set at load time, and since playing starts false, no time is extrapolated
        // until playback resumes.
        positionMs = p.getLong(EXTRA_POSITION_MS, 0);
        durationMs = p.getLong(EXTRA_DURATION_MS, 0);
        positionAt = SystemClock.elapsedRealtime();
    }

    // -------------------------------------------------------------------------
    // MediaBrowserService
    // -------------------------------------------------------------------------

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // A client asking for recent media gets the recent root only when a stream is known, and
        // null otherwise.
        if (rootHints != null && rootHints.getBoolean(BrowserRoot.EXTRA_RECENT)) {
            if (streamUrl.isEmpty()) return null;
            Bundle extras = new Bundle();
            extras.putBoolean(BrowserRoot.EXTRA_RECENT, true);
            return new BrowserRoot(ROOT_RECENT, extras);
        }
        return new BrowserRoot(ROOT_MAIN, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // Every parentId gets the same answer: one playable item for the saved stream, or an empty
        // list.
        if (!streamUrl.isEmpty()) {
            MediaDescriptionCompat.Builder b = new MediaDescriptionCompat.Builder()
                .setMediaId(trackId.isEmpty() ? "last" : trackId)
                .setTitle(title)
                .setSubtitle(artist);
            if (!artworkUrl.isEmpty()) b.setIconUri(Uri.parse(artworkUrl));
            items.add(new MediaBrowserCompat.MediaItem(b.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    // -------------------------------------------------------------------------
    // Notification & session sync
    // -------------------------------------------------------------------------

    private void refresh() {
        // The session is updated before the notification; maybeLoadArtwork may later trigger a
        // second session and notification update once the bitmap arrives.
        updateSessionState();
        if (inForeground) notifyNow();
        maybeLoadArtwork();
    }

    private void updateSessionState() {
        // Buffering takes priority over playing, so a player still preparing is never reported as
        // playing.
        int state = nativeBuffering ? PlaybackStateCompat.STATE_BUFFERING
            : (playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
        session.setPlaybackState(new PlaybackStateCompat.Builder()
            .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_STOP)
            .setState(state, currentPositionMs(), (playing && !nativeBuffering) ? 1f : 0f, SystemClock.elapsedRealtime())
            .build());

        MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, trackId)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        if (durationMs > 0) meta.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        if (artworkBitmap != null) {
            meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artworkBitmap);
        }
        session.setMetadata(meta.build());
    }

    private void ensureForeground() {
        // Entering the foreground must never throw; if promotion fails, keep
        // the service alive un-foregrounded.
        try {
            Notification n = buildNotification();
            // API 29 and above get the media-playback foreground service type argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, n);
            }
            inForeground = true;
        } catch (Exception ignored) {
            inForeground = false;
        }
    }

    private void notifyNow() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            try {
                nm.notify(NOTIF_ID, buildNotification());
            } catch (SecurityException ignored) {
                // POST_NOTIFICATIONS not granted — media controls still work via session.
            }
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(artist)
            .setSmallIcon(R.drawable.ic_stat_ravible)
            .setColor(0xFF7C5CFF)
            .setContentIntent(session.getController().getSessionActivity())
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDeleteIntent(servicePendingIntent(ACTION_STOP, 4));

        if (artworkBitmap != null) {
            b.setLargeIcon(artworkBitmap);
        }

        // Previous, Play/Pause and Next are added in this order, because indices 0, 1 and 2 are
        // the ones shown in the compact view.
        b.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous, "Previous",
            servicePendingIntent(ACTION_PREV, 1)));
        // Play and Pause share request code 2 and swap with the playing flag on each rebuild.
        if (playing) {
            b.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause",
                servicePendingIntent(ACTION_PAUSE, 2)));
        } else {
            b.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play, "Play",
                servicePendingIntent(ACTION_PLAY, 2)));
        }
        b.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, "Next",
            servicePendingIntent(ACTION_NEXT, 3)));

        b.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(session.getSessionToken())
            .setShowActionsInCompactView(0, 1, 2)
            .setShowCancelButton(true)
            .setCancelButtonIntent(servicePendingIntent(ACTION_STOP, 4)));

        return b.build();
    }

    /**
     * Each control uses its own request code; code 4 is shared by the delete and cancel intents,
     * which both send STOP.
     */
    private PendingIntent servicePendingIntent(String action, int code) {
        return PendingIntent.getService(this, code,
            new Intent(this, BackgroundAudioService.class).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void stopSelfCleanly() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        inForeground = false;
        // The session is updated before stopping, so controllers see the final state.
        updateSessionState();
        stopSelf();
    }

    // -------------------------------------------------------------------------
    // Artwork loading (background download, applied on main thread)
    // -------------------------------------------------------------------------

    private void maybeLoadArtwork() {
        final String url = artworkUrl;
        // An empty artwork URL clears both the bitmap and the dedupe key.
        if (url == null || url.isEmpty()) {
            artworkBitmap = null;
            artworkBitmapUrl = null;
            return;
        }
        // A URL that matches the current or in-flight download is not fetched again.
        if (url.equals(artworkBitmapUrl)) return;
        artworkBitmapUrl = url;
        // The download runs on a separate thread, because network I/O is not allowed on the main
        // thread.
        new Thread(() -> {
            Bitmap bmp = downloadBitmap(url);
            main.post(() -> {
                // A result is applied only if the artwork URL has not changed while downloading;
                // otherwise it is dropped.
                if (url.equals(artworkUrl)) {
                    artworkBitmap = bmp;
                    // A failed download clears the key, so the next refresh retries the same URL.
                    if (bmp == null) artworkBitmapUrl = null;
                    updateSessionState();
                    if (inForeground) notifyNow();
                }
            });
        }).start();
    }

    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read are each limited to 6 seconds; any status other than 200, or any
            // exception, returns null.
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setInstanceFollowRedirects(true);
            c.connect();
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return BitmapFactory.decodeStream(c.getInputStream());
        } catch (Exception e) {
            return null;
        } finally {
            // The connection is disconnected whether decoding succeeded, failed or threw.
            if (c != null) c.disconnect();
        }
    }

    private void createChannel() {
        // On API 26 and above notifications need a channel; low importance keeps the media
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Playback",
                NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Media controls for Ravible playback");
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private static boolean isMediaHostUrl(String url) {
        Uri u = Uri.parse(url);
        String host = u.getHost();
        String mediaHost = Uri.parse(MEDIA_ORIGIN).getHost();
        // Only https URLs with a host can match.
        if (host == null || mediaHost == null || !"https".equalsIgnoreCase(u.getScheme())) return false;
        host = host.toLowerCase(Locale.ROOT);
        // The host matches if it equals the media host or ends with "." plus it. For example, with
        // media host a.b: x.a.b matches, but xa.b does not.
        return host.equals(mediaHost) || host.endsWith("." + mediaHost);
    }

    private static String orDefault(String v, String def) {
        // An empty string counts as missing, just as null does.
        return (v == null || v.isEmpty()) ? def : v;
    }
}
