/*
 * Gives native code, bound by one native handle, a set of media services: downloads through
 * DownloadManager, audio file and sound alert playback with MediaPlayer, vibration, and
 * text-to-speech. Results go back asynchronously through the static native callbacks. Each player
 * has its own AudioFocusListener; focus is requested before playback starts and abandoned on
 * completion, stop or failure. Text is cut into pieces of at most 300 characters, which are queued
 * one at a time. Each completion queues the next piece until the id equal to lastUtteranceIndex
 * finishes. The instance registers as a lifecycle listener, stops playback in onStop unless a call
 * asked to keep it, and is torn down by freeResources.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Keep;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

class MultimediaToolsImpl implements App.LifecycleListener {
	
	/**
	 * initTts creates this listener by reflection. Utterance ids are sentence indexes as strings,
	 * so onDone either reports the end, when the id matches lastUtteranceIndex, or queues the next
	 * sentence. An error clears the queue and reports the end as well.
	 */
	@SuppressLint("NewApi")
	@Keep
	public class TTSUtteranceProgressListener extends UtteranceProgressListener {
		@Override
		public void onDone(String s) {
			if (s.equals(String.valueOf(lastUtteranceIndex))) {
				sentences.clear();
				NativeOnPlayTextComplete(nativeHandle);
			} else
				speakNextSentence();
		}

		@Override
		public void onError(String s) {
			sentences.clear();
			NativeOnPlayTextComplete(nativeHandle);
		}

		@Override
		public void onStart(String s) {
		}
	}
	
	/**
	 * player decides the role. audioPlayer gets pause, resume and ducking; soundPlayer is only
	 * stopped; null, used for speech, stops text playback on any loss.
	 */
	private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		
		MediaPlayer player;
		
		AudioFocusListener() {
			player = null;
		}
		
		AudioFocusListener(MediaPlayer player) {
			this.player = player;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				// Except for the audio player, AUDIOFOCUS_LOSS falls through to the transient case:
				// the sound alert player stops there, and with no player stopTextPlayback runs.
				case AudioManager.AUDIOFOCUS_LOSS:
					if (player != null && player == audioPlayer) {
						stopAudioPlayback();
						break;
					}
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					if (player != null) {
						if (player == audioPlayer) {
							// The position is reported in whole seconds, so 12500 ms gives 12.
							player.pause();
							NativePlayAudioComplete(nativeHandle, audioPlayer.getCurrentPosition() / 1000);
							if (playingFile != null) {
								playingFile.delete();
								playingFile = null;
							}
						} else
							player.stop();
						break;
					}
					stopTextPlayback();
					break;
				case AudioManager.AUDIOFOCUS_GAIN:
					if (player != null && player == audioPlayer) {
						// Restores full volume after a duck to 0.2.
						player.setVolume(1.0f, 1.0f);
						player.start();
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					if (player != null && player == audioPlayer)
						player.setVolume(0.2f, 0.2f);
					break;
			}
		}
	};
	
	private AudioManager audioManager;
	private DownloadManager downloadManager;
	/**
	 * Ids of pending downloads, guarded by synchronizing on the list itself. downloadReceiver
	 * stays registered exactly while the list is non-empty.
	 */
	private List<Long> downloadIds = new ArrayList<Long>();
	private AudioFocusListener ttsFocusListener;
	private AudioFocusListener audioFocusListener;
	private AudioFocusListener soundFocusListener;
	private MediaPlayer audioPlayer;
	private MediaPlayer soundPlayer;
	/**
	 * Kept as Object because its class is loaded by name.
	 */
	private Object progressListener;
	/**
	 * Set by playText on API 21 and later; when non-null, speakNextSentence speaks through it.
	 */
	private Method speakWithParams;
	
	private boolean hasVibrator;
	private Vibrator vibrator;
	
	private TextToSpeech tts;
	private List<String> sentences;
	/**
	 * Index of the next sentence to queue; lastUtteranceIndex is the id whose completion ends
	 * playback.
	 */
	private int utteranceIndex;
	private int lastUtteranceIndex;
	private boolean keepTextOnStop;
	
	private long nativeHandle;
	/**
	 * tempAudioFile comes from requestTempFilePath; playingFile is the temp file being played,
	 * deleted when that playback ends.
	 */
	private File tempAudioFile;
	private File playingFile;
	
	private boolean keepAudioOnStop;

	static native void NativeDownloadTaskComplete(long nativeHandle, long downloadId);
	static native void NativeOnPlayTextComplete(long nativeHandle);
	static native void NativePlayAudioComplete(long nativeHandle, int position);
	static native void NativeTtsInitialized(long nativeHandle);
	
	private boolean loadUri(Uri uri, MediaPlayer player) {
		try {
			// reset lets the same player be reused from any state; prepare runs synchronously. Any
			// of the four exceptions gives false.
			player.reset();
			player.setDataSource(App.sActivity, uri);
			player.prepare();
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		} catch (IllegalStateException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	private boolean loadAsset(String soundAlert, MediaPlayer player) {
		try {
			// For example, "alarm" resolves to sounds/alarm.mp3 in the app assets.
			String assetPath = String.format("sounds/%s.mp3", soundAlert);
			AssetFileDescriptor descriptor = App.sActivity.getAssets().openFd(assetPath);
			player.reset();
			player.setDataSource(descriptor.getFileDescriptor(), 
									descriptor.getStartOffset(), 
									descriptor.getLength());
			descriptor.close();
			player.prepare();
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (downloadIds) {
				long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				// The long is boxed to Long, so remove matches by value rather than by index.
				downloadIds.remove(downId);
				// The receiver is unregistered when the last pending download finishes, before
				// native code is told.
				if (downloadIds.isEmpty())
					App.sActivity.unregisterReceiver(downloadReceiver);
				Utils.log("Download task completed: " + downId);
				Utils.log("Download queue size: " + downloadIds.size());
				NativeDownloadTaskComplete(nativeHandle, downId);
			}
		}
    };
    
    @Keep
    public long downloadFileWithUrl(String url, String path) {
    	synchronized (downloadIds) {
	    	// The receiver is registered only for the first pending download, so it is registered
	    	// once however many are queued.
	    	if (downloadIds.isEmpty())
	    		App.sActivity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	    	
    		long downId = 0;
    		try {
    			// Allowed over Wi-Fi and mobile but not while roaming, shown in the downloads UI
    			// with a notification on completion, and written to path.
    			downId = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url))
    			        .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
    			        						| DownloadManager.Request.NETWORK_MOBILE)
    			        .setAllowedOverRoaming(false)
    			        .setVisibleInDownloadsUi(true)
    			        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    			        .setDestinationUri(Uri.fromFile(new File(path))));
    			downloadIds.add(downId);
    			Utils.log("Download task started: " + downId);
    			Utils.log("Download queue size: " + downloadIds.size());
    		} catch (Exception e) {
    			Utils.log("Error: " + e.getMessage());
    			// With nothing pending, the receiver registered above is not needed.
    			if (downloadIds.isEmpty())
    				App.sActivity.unregisterReceiver(downloadReceiver);
    		}
    		// 0 when enqueue failed.
    		return downId;
    	}
    }
    
    @Keep
    public void freeResources() {
    	if (tts != null) {
    		// On API 15 and later the progress listener is cleared through the same reflective
    		// setter used in initTts; older versions clear the completion listener. After that,
    		// focus is given back and playback stops before shutdown.
    		if (Utils.getAndroidVersionCode() >= 15) {
    			try {
    				Class<?> c = Class.forName("android.speech.tts.UtteranceProgressListener");
    				Method m = TextToSpeech.class.getMethod("setOnUtteranceProgressListener",
    														c);
    				m.invoke(tts, new Object[] { null });
    			} catch (Throwable e) {}
    		} else
    			tts.setOnUtteranceCompletedListener(null);
    		audioManager.abandonAudioFocus(ttsFocusListener);
    		stopTextPlayback();
    		tts.shutdown();
    	}
    	
    	if (audioPlayer != null) {
    		audioPlayer.setOnCompletionListener(null);
    		audioManager.abandonAudioFocus(audioFocusListener);
    		audioPlayer.stop();
    		audioPlayer.release();
    		if (playingFile != null) {
    			playingFile.delete();
    			playingFile = null;
    		}
    	}
    	
    	if (soundPlayer != null) {
    		soundPlayer.setOnCompletionListener(null);
    		audioManager.abandonAudioFocus(soundFocusListener);
    		soundPlayer.stop();
    		soundPlayer.release();
    	}
    	
    	// Unregisters only while downloads are pending, which matches the registration rule.
    	if (!downloadIds.isEmpty())
			App.sActivity.unregisterReceiver(downloadReceiver);
    	
    	// After this, onStop no longer reaches this instance.
    	App.sActivity.removeLifecycleListener(this);
    }
    
    @Keep
    public int getAudioDuration() {
    	return getAudioDuration(tempAudioFile.getAbsolutePath());
    }
    
    @Keep
	public int getAudioDuration(String uriString) {
    	MediaPlayer mp = new MediaPlayer();
    	int duration = -1;
    	if (loadUri(Uri.parse(uriString), mp))
    		duration = mp.getDuration() / 1000;
    	mp.release();
    	if (tempAudioFile != null) {
    		tempAudioFile.delete();
    		tempAudioFile = null;
    	}
		return duration;
	}
    
    @Keep
	public String getLastScreenshotLocation() {
    	// Looks in DCIM/Screenshots and returns the newest file by lastModified; on a tie the
    	// earlier entry wins. Returns an empty string if the folder is missing or empty.
    	File source = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
    							+ File.separator + "Screenshots");
    	if (!source.exists())
    		return "";
    	File[] files = source.listFiles();
		if (files == null || files.length == 0)
			return "";
		File latestFile = files[0];
		for (int i = 1; i < files.length; ++i) {
			if (latestFile.lastModified() < files[i].lastModified())
				latestFile = files[i];
		}
		return latestFile.getAbsolutePath();
	}
    
    @Keep
    public void initTts() {
    	// Engine setup is asynchronous. NativeTtsInitialized is sent only after the listeners and
    	// ttsFocusListener are in place, so native code can call playText after that callback.
    	tts = new TextToSpeech(App.sActivity, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
		    	if (Utils.getAndroidVersionCode() >= 15) {
		    		try {
						Class<?> c = Class.forName("com.e1c.mobile.MultimediaToolsImpl$TTSUtteranceProgressListener");
						// The inner listener's constructor takes the outer instance, supplied
						// by self().
						progressListener = c.getDeclaredConstructor(MultimediaToolsImpl.class).newInstance(self());
						c = Class.forName("android.speech.tts.UtteranceProgressListener");
						Method m = TextToSpeech.class.getMethod("setOnUtteranceProgressListener",
																c);
						m.invoke(tts, new Object[] { progressListener });
					} catch (Throwable e) {}
		    	} else
		    		tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
						@Override
						public void onUtteranceCompleted(String utteranceId) {
							if (utteranceId.equals(String.valueOf(lastUtteranceIndex))) {
								sentences.clear();
								NativeOnPlayTextComplete(nativeHandle);								
							} else
								speakNextSentence();
						}
					});
		    	
		    	// With no player, any focus loss stops text playback.
		    	ttsFocusListener = new AudioFocusListener();
				
	        	NativeTtsInitialized(nativeHandle);
			}
		});
    }
    
    @Keep
	public boolean isTextPlaybackSupported(String language) {
    	// An empty code means the device default locale.
    	return resolveLocale(language) != null;
	}
    
    @Keep
	public boolean playAudio(int position, boolean wait) {
		// requestTempFilePath must have been called first, or tempAudioFile is null.
		return playAudio(tempAudioFile.getAbsolutePath(), position, wait);
	}
    
    @Keep
	public boolean playAudio(String source, int position, boolean wait) {
		// Stopping first lets earlier playback report and delete its file before playingFile
		// points to the current temp file.
		stopAudioPlayback();
		playingFile = tempAudioFile;
		keepAudioOnStop = wait;
		if (loadUri(Uri.parse(source), audioPlayer)) {
			if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
												AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				// position is in seconds. The method returns true once loading succeeds, even if
				// focus is denied and nothing starts.
				audioPlayer.seekTo(position * 1000);
				audioPlayer.start();
			}
			return true;
		}
		return false;
	}
    
    @Keep
	public boolean playSoundAlert(String soundAlertId, long[] vibrationAlertDuration) {
		boolean playSound = false;
		
		if (soundPlayer.isPlaying())
			soundPlayer.stop();
		
		// The default id plays the notification ringtone, and the empty id plays no sound but
		// still vibrates. Any other id is an asset, and only a failed asset load returns false. A
		// missing ringtone or a failed ringtone load still vibrates and returns true.
		if (soundAlertId.equals("defaultSoundAlert")) {
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (soundUri != null) {
				if (loadUri(soundUri, soundPlayer))
					playSound = true;
			}
		} else if (soundAlertId.equals("emptySoundAlert"))
			;
		else if (loadAsset(soundAlertId, soundPlayer))
			playSound = true;
		else
			return false;
		
		if (playSound) { 
			if (audioManager.requestAudioFocus(soundFocusListener, AudioManager.STREAM_NOTIFICATION,
												AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				soundPlayer.start();
		}
		
		if (hasVibrator)
			if (Utils.getAndroidVersionCode() >= 21) {
				try {
					Class<?> attributesClass = Class.forName("android.media.AudioAttributes");
					Class<?> builderClass = Class.forName("android.media.AudioAttributes$Builder");
					Object builder = builderClass.newInstance();
					Method m = builderClass.getMethod("setUsage", int.class);
					m.invoke(builder, attributesClass.getField("USAGE_NOTIFICATION").getInt(null));
					Object attributes = builderClass.getMethod("build").invoke(builder);
					m = Vibrator.class.getMethod("vibrate", long[].class,
												int.class, attributesClass);
					m.invoke(vibrator, vibrationAlertDuration, -1, attributes);
				} catch (Throwable e) {}
			} else
				vibrator.vibrate(vibrationAlertDuration, -1);
			
		return true;
	}
    
    @Keep
	public boolean playText(String text, String languageCode, 
    			 			double speechRate, double pitch, boolean wait) {
		stopTextPlayback();
		// Transient focus. If it is denied, the method returns true without speaking.
		if (audioManager.requestAudioFocus(ttsFocusListener, AudioManager.STREAM_MUSIC,
											AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			keepTextOnStop = wait;
	    	Locale locale = resolveLocale(languageCode);
	    	sentences = new ArrayList<String>();
	    	utteranceIndex = 0;
	    	// Focus has already been granted here, so it is given back when this returns false.
	    	if (locale == null) {
	    		audioManager.abandonAudioFocus(ttsFocusListener);
	    		return false;
	    	}
	    	tts.setLanguage(locale);
	    	tts.setSpeechRate((float)speechRate);
	    	tts.setPitch((float)pitch);
	    	BreakIterator sit = BreakIterator.getSentenceInstance(locale);
	    	final char NEWLINE = '\n';
	    	// Newlines become spaces before sentence breaking, so line breaks don't end sentences.
	    	text = text.replace(NEWLINE, ' ');
	    	sit.setText(text);
	    	final int SENTENCE_MAX_LENGTH = 300;
	    	int s = sit.first();
	    	for (int e = sit.next(); e != BreakIterator.DONE; s = e, e = sit.next()) {
	    		if (e - s > SENTENCE_MAX_LENGTH) {
	    			// Split an overlong sentence at word boundaries, or hard at the limit when no boundary fits
	    			BreakIterator wit = BreakIterator.getWordInstance(locale);
	    			String subsentence = text.substring(s, e);
	    			wit.setText(subsentence);
	    			// wl is the last word boundary within 300 characters of ws. Trace a
	    			// 450-character sentence with boundaries only at 290 and 450: 290 fits, so wl
	    			// becomes 290. 450 exceeds the limit, so 0–290 is added and ws becomes 290.
	    			// 450 is checked again, now fits, and 290–450 is added at the end.
	    			int ws = wit.first();
	    			int we = wit.next();
	    			int wl = -1;
	    			while (we != BreakIterator.DONE) {
	    				if (we - ws > SENTENCE_MAX_LENGTH) {
	    					if (wl == -1)
	    						wl = ws + SENTENCE_MAX_LENGTH;
	    					sentences.add(subsentence.substring(ws, wl));
	    					ws = wl;
	    					wl = -1;
	    					continue;
	    				}
	    				wl = we;
	    				we = wit.next();
	    			}
	    			if (wl != -1)
	    				sentences.add(subsentence.substring(ws, wl));
	    		} else
	    			sentences.add(text.substring(s, e));
	    	}
	    	// Three sentences get ids "0", "1" and "2", and playback ends when "2" completes.
	    	lastUtteranceIndex = sentences.size() - 1;
	    	// With no sentences there is nothing to speak: playback is complete at once.
	    	if (sentences.isEmpty()) {
	    		audioManager.abandonAudioFocus(ttsFocusListener);
	    		NativeOnPlayTextComplete(nativeHandle);
	    		return true;
	    	}
	    	if (Utils.getAndroidVersionCode() >= 21) {
	    		Class<?>[] paramTypes = { CharSequence.class,
	    				int.class, Bundle.class, String.class };
	    		try {
					// The four-argument speak is looked up here; if it is missing, the method
					// returns false.
					speakWithParams = TextToSpeech.class.getMethod("speak", paramTypes);
				} catch (Throwable e) {
		    		return false;
		    	}
	    	}
	    	// Only the first sentence is queued here; the completion listeners queue the rest.
	    	speakNextSentence();
		}
		return true;
	}
    
	private Locale resolveLocale(String languageCode) {
		Locale locale;
		// Returns null when the engine lacks the locale.
		if (languageCode.isEmpty())
			locale = Locale.getDefault();
		else
			locale = Utils.toLocale(languageCode);
		
		if (!isLanguageSupported(locale))
			locale = null;
		
		return locale;
	}
    
    @Keep
	public String requestTempFilePath() {
		try {
			// Each call makes a new file in the cache directory and replaces the reference to the
			// previous one. Returns null on I/O failure.
			tempAudioFile = File.createTempFile("tempAudioFile", null,
												App.sActivity.getCacheDir());
		} catch (IOException e) {
			return null;
		}
		return tempAudioFile.getAbsolutePath();
	}
	
	@Keep
	public void stopAudioPlayback() {
		// Acts only while playing, so a paused player is neither reported nor cleaned up here.
		if (audioPlayer != null && audioPlayer.isPlaying()) { 
			audioPlayer.stop();
			audioManager.abandonAudioFocus(audioFocusListener);
			NativePlayAudioComplete(nativeHandle, audioPlayer.getCurrentPosition() / 1000);
			if (playingFile != null) {
    			playingFile.delete();
    			playingFile = null;
    		}
		}
	}

	@Keep
	public void stopTextPlayback() {
		if (tts != null && tts.isSpeaking()) {
			// The sentence being spoken is utteranceIndex - 1. Once it becomes the last id, a
			// completion for it ends playback instead of queuing more.
			lastUtteranceIndex = utteranceIndex - 1;
			tts.stop();
		}
	}
	
	private boolean isLanguageSupported(Locale locale) {
		int availability = tts.isLanguageAvailable(locale);
    	// Any other result counts as supported, including language-only availability.
    	return availability != TextToSpeech.LANG_MISSING_DATA && 
    			availability != TextToSpeech.LANG_NOT_SUPPORTED;
	}
	
	private void speakNextSentence() {
		// utteranceIndex must be inside sentences; the end checks in the listeners ensure this.
		String textToSpeak = sentences.get(utteranceIndex);
		if (speakWithParams != null) {
			// QUEUE_ADD with the index as utterance id, which the listeners compare against
			// lastUtteranceIndex.
			Object[] params = new Object[] { textToSpeak, TextToSpeech.QUEUE_ADD, null, 
					String.valueOf(utteranceIndex) };
			try {
				speakWithParams.invoke(tts, params);
			} catch (Throwable e) {}
		} else {
			HashMap<String, String> utteranceParams = new HashMap<>();
	    	utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, 
	    			String.valueOf(utteranceIndex));
	    	tts.speak(textToSpeak, TextToSpeech.QUEUE_ADD, 
	    			utteranceParams);
		}
    	// Incremented after queuing, so it names the next sentence.
    	++utteranceIndex;
	}
	
	private MultimediaToolsImpl self() {
		// Gives the outer instance inside the anonymous OnInitListener, where this is the
		// listener.
		return this;
	}

	@Keep
	public MultimediaToolsImpl(long nativeHandle) {
		// Needs App.sActivity. Both players and their focus listeners are built here, so later
		// calls can use them without null checks.
		audioManager = (AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);
		downloadManager = (DownloadManager)App.sActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		
		audioPlayer = new MediaPlayer();
		audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		audioPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				audioManager.abandonAudioFocus(audioFocusListener);
				// Reports the final position in seconds and deletes the temp file that was played.
				NativePlayAudioComplete(nativeHandle, mp.getCurrentPosition() / 1000);
				if (playingFile != null) {
	    			playingFile.delete();
	    			playingFile = null;
	    		}
			}
		});
		audioFocusListener = new AudioFocusListener(audioPlayer);
		
		soundPlayer = new MediaPlayer();
		soundPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		soundPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				audioManager.abandonAudioFocus(soundFocusListener);
			}
		});
		soundFocusListener = new AudioFocusListener(soundPlayer);
		
		vibrator = (Vibrator) App.sActivity.getSystemService(Context.VIBRATOR_SERVICE);
		hasVibrator = false;
		try {
			Method m = Vibrator.class.getMethod("hasVibrator");
			// Looked up by reflection; stays false if the method is missing or the call fails.
			hasVibrator = (Boolean)m.invoke(vibrator);
		} catch (Throwable e) {}
		
		this.nativeHandle = nativeHandle;
		tempAudioFile = null;
		playingFile = null;
		App.sActivity.addLifecycleListener(this);
	}

	@Override
	public void onScreenRotated() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
		// A wait=true in the last playText or playAudio call keeps that playback running through
		// onStop.
		if (!keepTextOnStop)
			stopTextPlayback();
		if (!keepAudioOnStop)
			stopAudioPlayback();
	}
}
