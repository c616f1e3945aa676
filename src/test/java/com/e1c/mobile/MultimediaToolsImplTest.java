/*
 * Exercises MultimediaToolsImpl under Robolectric: speech through a shadowed TextToSpeech, audio
 * playback on ShadowMediaPlayer, sound alerts with vibration, downloads, the latest screenshot
 * lookup and release of resources. Before each test, setUp clears the recorded engine calls,
 * builds and resumes an App activity, waits for its engine initialisation and then creates the
 * tools object with handle H. Results are checked on the Android shadows and on the calls recorded
 * by Engine, which args() reads while checking that each carries H. Time only moves when idle()
 * advances the main looper, so callbacks scheduled for later appear only after it.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/**
 * Registers SpeakingTts for every test in the class, so any TextToSpeech made here answers
 * isSpeaking through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MultimediaToolsImplTest.SpeakingTts.class)
public class MultimediaToolsImplTest {
	// Robolectric's TextToSpeech has no isSpeaking: here the engine speaks from speak() until stop().
	@Implements(TextToSpeech.class)
	public static class SpeakingTts extends ShadowTextToSpeech {
		@Implementation
		protected boolean isSpeaking() {
			return getLastSpokenText() != null && !isStopped();
		}
	}

	/**
	 * Native handle given to MultimediaToolsImpl; args() fails unless each recorded call carries
	 * it as its first argument.
	 */
	static final long H = 7;
	ActivityController<App> ctl;
	App app;
	MultimediaToolsImpl mm;
	/**
	 * Shadows of the MediaPlayers created, in creation order, filled by the create listener in
	 * setUp; tests play audio on index 0, and index 1 already exists when soundAlert starts.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Clears calls recorded by an earlier test, so counts such as args(...).size() start from
		// zero.
		Engine.reset();
		// Cleared before the activity is built, so nothing an earlier test set is seen.
		App.sActivity = null;
		// Like a device, a released player throws when used.
		ShadowMediaPlayer.setCreateListener((p, s) -> {
			s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			// Keeps the shadow so tests can reach players that the code under test creates
			// internally.
			players.add(s);
		});
		// setup() takes the activity through create, start and resume, so later pause().stop()
		// calls act on a running activity.
		ctl = Robolectric.buildActivity(App.class).setup();
		app = ctl.get();
		// Idles the main looper until the app's engine initialisation has reported NativeAppInit,
		// so mm is built against an initialised app.
		Engine.idleUntil("NativeAppInit");
		mm = new MultimediaToolsImpl(H);
	}

	/**
	 * Advances the main looper's clock by ms and runs every task due by then; idle(0) runs only
	 * tasks already due, such as posted callbacks.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Second argument of each recorded call of that name, in order, or null for a call with only
	 * the handle; e.g. NativePlayAudioComplete recorded as (H, 5) yields [5].
	 */
	static List<Object> args(String name) {
		List<Object> r = new ArrayList<>();
		for (Engine.Call c : Engine.calls(name)) {
			assertEquals(H, c.arg(0));
			r.add(c.args.length > 1 ? c.arg(1) : null);
		}
		return r;
	}

	TextToSpeech tts() {
		return ShadowTextToSpeech.getLastTextToSpeechInstance();
	}

	/**
	 * English is the only language registered, so en is supported and fr is not; onInit(SUCCESS)
	 * is delivered by hand so initialisation finishes inside the test.
	 */
	void initTts() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
		mm.initTts();
		shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/**
	 * Takes a temp file path from mm and registers it as media lasting ms milliseconds with no
	 * preparation delay, so a player can prepare and play it.
	 */
	String track(int ms) {
		String path = mm.requestTempFilePath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return path;
	}

	@Test
	public void speech() {
		initTts();
		assertEquals(1, args("NativeTtsInitialized").size());
		assertTrue(mm.isTextPlaybackSupported("en"));
		assertFalse(mm.isTextPlaybackSupported("fr"));
		assertTrue(mm.playText("Hello there. How are you?", "en", 1, 1, false));
		// The completion arrives through the main looper, so it is counted only after idling.
		idle(0);
		assertEquals(1, args("NativeOnPlayTextComplete").size());
		// Seventy 10-character lines: 700 characters with no sentence end, so the text can only be
		// cut by length.
		String text = "abcdefghi\n".repeat(70);
		assertTrue(mm.playText(text, "en", 1, 1, false));
		idle(0);
		List<String> spoken = shadowOf(tts()).getSpokenTextList();
		// Each sentence is its own utterance and keeps the space after its full stop.
		assertEquals(Arrays.asList("Hello there. ", "How are you?"), spoken.subList(0, 2));
		// Two sentences plus three pieces: 700 characters in pieces of at most 300 needs three.
		assertEquals(5, spoken.size());
		for (String piece : spoken.subList(2, 5))
			assertTrue(piece.length() <= 300);
		// The joined pieces equal the text with newlines turned into spaces, so no character is
		// lost or added at the cuts.
		assertEquals(text.replace('\n', ' '), String.join("", spoken.subList(2, 5)));
		assertEquals(2, args("NativeOnPlayTextComplete").size());
	}

	@Test
	public void speechStopAndError() {
		initTts();
		mm.playText("One. Two. Three.", "en", 1, 1, false);
		// Stopping straight after the start leaves only One. spoken, so the next sentence is
		// handed to the engine only after the previous one ends.
		mm.stopTextPlayback();
		idle(0);
		assertTrue(shadowOf(tts()).isStopped());
		assertEquals(Arrays.asList("One. "), shadowOf(tts()).getSpokenTextList());
		// Stopping still reports completion, once.
		assertEquals(1, args("NativeOnPlayTextComplete").size());
		mm.playText("Four. Five.", "en", 1, 1, false);
		// An engine error also completes playback, reported at once without idling.
		shadowOf(tts()).getUtteranceProgressListener().onError("0");
		assertEquals(2, args("NativeOnPlayTextComplete").size());
		// no text is at once complete
		assertTrue(mm.playText("", "en", 1, 1, false));
		assertEquals(3, args("NativeOnPlayTextComplete").size());
		// fr is not available, so playText refuses and returns false.
		assertFalse(mm.playText("Six.", "fr", 1, 1, false));
	}

	@Test
	public void audioPlayback() {
		String path = track(5000);
		// Temp files sit directly in the app's cache directory and exist once requested.
		assertEquals(app.getCacheDir(), new File(path).getParentFile());
		assertTrue(new File(path).exists());
		// The second argument is the start position in seconds: 2 seeks to 2000 ms, seen after
		// idle(0).
		assertTrue(mm.playAudio(path, 2, false));
		ShadowMediaPlayer p = players.get(0);
		assertEquals(STARTED, p.getState());
		idle(0);
		assertEquals(2000, p.getCurrentPositionRaw());
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Playback requests full audio focus.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(am).getLastAudioFocusRequest().durationHint);
		// From 2000 ms, 3000 more reaches the 5000 ms end; completion reports the end position in
		// whole seconds, 5, and deletes the temp file.
		idle(3000);
		assertEquals(Arrays.asList(5), args("NativePlayAudioComplete"));
		assertFalse(new File(path).exists());
	}

	@Test
	public void audioFocusAndStop() {
		mm.playAudio(track(5000), 0, false);
		ShadowMediaPlayer p = players.get(0);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		// A duckable transient loss lowers the volume to 0.2; regaining focus restores 1.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.2f, p.getLeftVolume(), 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, p.getLeftVolume(), 0);
		idle(1500);
		// After 1500 ms a transient loss pauses the player there.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(PAUSED, p.getState());
		// A new playAudio reuses player 0 and first completes the paused track: 1500 ms is
		// reported as 1, whole seconds rounded down. The new track starts at 1 s, runs 2200 ms to
		// 3200 ms and reports 3 when stopped.
		mm.playAudio(track(5000), 1, false);
		idle(2200);
		mm.stopAudioPlayback();
		assertEquals(STOPPED, p.getState());
		assertEquals(Arrays.asList(1, 3), args("NativePlayAudioComplete"));
	}

	@Test
	public void audioDurationAndAppStop() {
		// Duration is given in whole seconds, rounded down: 4900 ms gives 4; a file that does not
		// exist gives -1.
		assertEquals(4, mm.getAudioDuration(track(4900)));
		assertEquals(-1, mm.getAudioDuration(new File(app.getCacheDir(), "none.mp3").getPath()));
		mm.playAudio(track(5000), 0, false);
		// With the third argument false, stopping the activity stops playback and reports
		// completion at 0, since no time has passed.
		ctl.pause().stop();
		ShadowMediaPlayer p = players.get(0);
		assertEquals(STOPPED, p.getState());
		assertEquals(Arrays.asList(0), args("NativePlayAudioComplete"));
		ctl.restart().resume();
		// With true, playback continues after the activity stops.
		mm.playAudio(track(5000), 0, true);
		ctl.pause().stop();
		assertEquals(STARTED, p.getState());
	}

	@Test
	public void soundAlert() {
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The default notification sound gets an 800 ms duration so the alert player can prepare
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(800, 0));
		ShadowVibrator v = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		ShadowMediaPlayer p = players.get(1);
		assertTrue(mm.playSoundAlert("defaultSoundAlert", new long[] {0, 100}));
		assertEquals(STARTED, p.getState());
		assertEquals(sound, p.getSourceUri());
		assertArrayEquals(new long[] {0, 100}, v.getPattern());
		// emptySoundAlert stops the alert sound but still vibrates with the new pattern and
		// returns true.
		assertTrue(mm.playSoundAlert("emptySoundAlert", new long[] {0, 50}));
		assertEquals(STOPPED, p.getState());
		assertArrayEquals(new long[] {0, 50}, v.getPattern());
		// An unknown alert name returns false and leaves the vibrator untouched, so the earlier
		// pattern remains.
		assertFalse(mm.playSoundAlert("chime", new long[] {0, 70}));
		assertArrayEquals(new long[] {0, 50}, v.getPattern());
	}

	@Test
	public void downloads() {
		File a = new File(app.getCacheDir(), "a.bin");
		long id = mm.downloadFileWithUrl("https://example.com/a.bin", a.getPath());
		long id2 = mm.downloadFileWithUrl("https://example.com/b.bin", a.getPath() + "2");
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The request's destination is the given path as a file URI.
		assertEquals(Uri.fromFile(a), shadowOf(shadowOf(dm).getRequest(id)).getDestination());
		Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		app.sendBroadcast(new Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle(0);
		assertEquals(Arrays.asList(id), args("NativeDownloadTaskComplete"));
		// The completion receiver stays registered while the second download is pending.
		assertTrue(shadowOf(app.getApplication()).hasReceiverForIntent(done));
		app.sendBroadcast(new Intent(done).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id2));
		idle(0);
		assertEquals(Arrays.asList(id, id2), args("NativeDownloadTaskComplete"));
		// Once both downloads have completed, the receiver is unregistered.
		assertFalse(shadowOf(app.getApplication()).hasReceiverForIntent(done));
	}

	@Test
	public void lastScreenshot() throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
		dir.delete();
		// No Screenshots directory, and then an empty one, both give an empty string.
		assertEquals("", mm.getLastScreenshotLocation());
		dir.mkdirs();
		assertEquals("", mm.getLastScreenshotLocation());
		long t = System.currentTimeMillis() - 100_000;
		for (int i = 0; i < 3; i++) {
			File f = new File(dir, i + ".png");
			f.createNewFile();
			// Modification times are t, t+50 s and t+20 s for 0, 1 and 2.png, so 1.png is newest
			// although 2.png comes last by name.
			f.setLastModified(t + (i == 1 ? 50_000 : i * 10_000));
		}
		assertEquals(new File(dir, "1.png").getAbsolutePath(), mm.getLastScreenshotLocation());
	}

	@Test
	public void freeResources() {
		initTts();
		String path = track(5000);
		mm.playAudio(path, 0, false);
		// Shuts down TTS, releases both players and deletes the current temp file.
		mm.freeResources();
		assertTrue(shadowOf(tts()).isShutdown());
		assertEquals(END, players.get(0).getState());
		assertEquals(END, players.get(1).getState());
		assertFalse(new File(path).exists());
		ctl.pause().stop();
		// Stopping the activity after freeResources reports no audio completion.
		assertTrue(Engine.calls("NativePlayAudioComplete").isEmpty());
	}
}
