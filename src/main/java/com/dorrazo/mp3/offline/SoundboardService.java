/*
 * Plays soundboard clips on top of AudioService, supplying soundboard action strings, media-usage
 * audio attributes and its own audio focus handling. onStartCommand matches each intent's action
 * string and calls the matching playback method, and play rewinds to zero first when a clip is
 * already playing. Focus is requested and abandoned through focusManager, with focusState guarding
 * against repeat calls. A receiver registered in onCreate and unregistered in onDestroy turns an
 * "audio becoming noisy" broadcast into a pause through the same dispatch.
 */
package com.dorrazo.mp3.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	public final String getPlayAction() {
		return "com.dorrazo.mp3.offline.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.dorrazo.mp3.offline.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.dorrazo.mp3.offline.soundboard.action.STOP";
	}

	@Override
	public final String getRewindAction() {
		return "com.dorrazo.mp3.offline.soundboard.action.REWIND";
	}

	@Override
	public final String getSkipAction() {
		return "com.dorrazo.mp3.offline.soundboard.action.SKIP";
	}

	@Override
	protected final void onMetadata(String key, long value) {
	}

	@Override
	protected final void onSourceChanged(String source) {
	}

	/**
	 * Built lazily in getFocusRequest so that requesting and abandoning focus use the same request
	 * object, which the system needs to match the two calls.
	 */
	protected AudioFocusRequest audioFocusRequest = null; 
	
	@Override
	final int getAudioUsage() {
		return AudioAttributes.USAGE_MEDIA;
	}
	
	@Override
	final int getAudioContentType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	@Override
	final void play(Intent intent) {
		// Restart from the beginning if already playing
		if(playerState == PlayerState.Playing) {
			// When there are no controls, or they cannot seek, super.play runs without rewinding.
			if((playbackControls != null) && playbackControls.supports(PlaybackControls.Command.SEEK_TO)) {
				playbackControls.seekTo(0);
			}
		}
		super.play(intent);
	}
	
	@Override
	final void requestAudioFocus() {
		// AudioFocusRequest exists only from Android O, so older versions request focus by stream
		// type.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// focusState becomes FOCUSED only when the request succeeds; a failed request leaves
			// it unchanged so the next call tries again.
			if((focusState != FocusState.FOCUSED) && (focusManager != null) && focusManager.requestFocus(getFocusRequest())) {
				focusState = FocusState.FOCUSED;
			}
		} else {
			if((focusState != FocusState.FOCUSED) && (focusManager != null) && focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.FOCUSED;
			}
		}
	}

	@Override
	final AudioFocusRequest getFocusRequest() {
		if(audioFocusRequest == null) {
			// With setWillPauseWhenDucked(true), the system calls the listener instead of lowering
			// volume itself, so focusManager decides how to react.
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
								.setAudioAttributes(getAudioAttributes())
								.setAcceptsDelayedFocusGain(true)
								.setWillPauseWhenDucked(true)
								.setOnAudioFocusChangeListener(focusManager)
								.build();
		}
		return audioFocusRequest;
	}
	
	/** Pauses playback when the audio output becomes noisy. */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The action equals the soundboard PAUSE string, so onStartCommand routes it to
				// pause(true).
				Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
				pauseIntent.putExtra("com.dorrazo.mp3.offline.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// This runs synchronously on this instance rather than being sent through
				// startService.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
		try {
			// Registered on the application context, so onDestroy must unregister it from that
			// same context; a failure is caught so service creation continues.
			this.getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch(Exception ex) {
		}
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering a receiver that was never registered throws, for example after
			// registration failed in onCreate; the catch covers that.
			this.getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch(Exception ex) {
		}
	}
	
	@Override
	protected final void onPlaybackComplete() {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlayerState(PlayerState.Playing);
		// Example notification: the clip title followed by the localized playing text in
		// parentheses.
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	@Override
	protected final void onBufferingStart() {
	}

	@Override
	protected final void onBufferingEnd() {
	}

	@Override
	protected final void onSeekComplete() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents are skipped, and any action not matched below does nothing.
		if(intent != null) {
			String action = intent.getAction();
			// These literals equal the getXAction values; URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED
			// have no getter.
			if("com.dorrazo.mp3.offline.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if("com.dorrazo.mp3.offline.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if("com.dorrazo.mp3.offline.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if("com.dorrazo.mp3.offline.soundboard.action.STOP".equals(action)) {
				stop();
			} else if("com.dorrazo.mp3.offline.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if("com.dorrazo.mp3.offline.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if("com.dorrazo.mp3.offline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if("com.dorrazo.mp3.offline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// The system will not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	final void abandonAudioFocus() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Focus is released only when it is held, and the cached request is reused so the
			// system can match it to the earlier request.
			if((focusState == FocusState.FOCUSED) && (focusManager != null) && focusManager.abandonFocus(getFocusRequest())) {
				focusState = FocusState.UNFOCUSED;
			}
		} else {
			if((focusState == FocusState.FOCUSED) && (focusManager != null) && focusManager.abandonFocus()) {
				focusState = FocusState.UNFOCUSED;
			}
		}
	}
}
