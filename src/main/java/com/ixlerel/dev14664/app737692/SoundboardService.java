/*
 * Soundboard playback service built on AudioService: onStartCommand maps each action string to a
 * base-class method, and the action getters return those same strings. Audio focus is transient
 * and may duck; on Android O and later one AudioFocusRequest is built lazily and reused for both
 * request and abandon, while older versions use stream focus. When audio output becomes noisy, a
 * receiver registered in onCreate and unregistered in onDestroy pushes a PAUSE intent through
 * onStartCommand. Progress, buffering, seek, track-end and source hooks are left empty.
 */
package com.ixlerel.dev14664.app737692;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends
		AudioService {

    protected AudioFocusRequest focusRequest = null;

	@Override
	public void onCreate() {
		super.onCreate();
        // Any registration failure is swallowed so the service still starts; onDestroy then has no
        // registered receiver to remove.
        try {
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            getApplicationContext().registerReceiver(noisyReceiver, filter);
        } catch (Exception ex) {
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws when the receiver was never registered, for example after a
		// failed registration in onCreate, so the exception is ignored.
		try {
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception ex) {
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing but still returns the same start
        // mode.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app737692.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.ixlerel.dev14664.app737692.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.ixlerel.dev14664.app737692.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.ixlerel.dev14664.app737692.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.ixlerel.dev14664.app737692.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.ixlerel.dev14664.app737692.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.ixlerel.dev14664.app737692.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.ixlerel.dev14664.app737692.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: the system will not recreate this service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when a sound is already playing
        if (playbackState == PlaybackState.Playing && player != null && player.supports(
                PlaybackControl.ControlAction.SEEK_TO)) {
            // If the player cannot seek, nothing is rewound and play falls straight through to the
            // base implementation.
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // Cached after the first build so abandonFocus passes the very object requestFocus used;
        // setWillPauseWhenDucked(true) makes the system notify the listener instead of ducking the
        // volume itself.
        if (this.focusRequest == null) {
            this.focusRequest = (new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)).setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper).build();
        }

        return this.focusRequest;
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState turns FOCUSED only when the helper reports success, so a failed request
            // is retried on the next call and a repeated call while focused does nothing.
            if (focusState != FocusState.FOCUSED && focusHelper != null) {
                if (focusHelper.requestFocus(buildFocusRequest())) {
                    focusState = FocusState.FOCUSED;
                }
            }
        } else if (focusState != FocusState.FOCUSED && focusHelper != null
                && focusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.FOCUSED;
        }
    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If abandoning fails, focusState stays FOCUSED and a later call tries again.
            if (focusState == FocusState.FOCUSED && focusHelper != null) {
                if (focusHelper.abandonFocusRequest(buildFocusRequest())) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        } else if (focusState == FocusState.FOCUSED && focusHelper != null && focusHelper.abandonFocus()) {
            focusState = FocusState.NO_FOCUS;
        }
    }

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state changes before playback starts; the notification then reads the current title
		// followed by the playing string in parentheses, such as "Title (playing)".
		setPlaybackState(PlaybackState.Playing);

        StringBuilder text = new StringBuilder();
        text.append(this.getCurrentTitle());
        text.append(" (");
        text.append(this.getString(R.string.audio_notification_playing));
        text.append(')');
        this.setNotificationText(text.toString());
        startPlayback();
	}

    @Override
	protected final void onProgress(String key, long progress) {
    }

    @Override
	protected final void onBufferingUpdate() {
	}

    @Override
	protected final void onSeekComplete() {
	}

    @Override
	protected final void onTrackEnded() {
	}

    @Override
    final int getServiceKind() {
        return 1;
    }

    @Override
    final int getPlaybackKind() {
        return 2;
    }

    @Override
	protected final void onSourceChanged(String key) {
	}

    @Override
	public final String getPlayAction() {
		// These action strings must stay identical to those compared in onStartCommand.
		return "com.ixlerel.dev14664.app737692.soundboard.action.PLAY";
	}

    @Override
	public final String getPauseAction() {
		return "com.ixlerel.dev14664.app737692.soundboard.action.PAUSE";
	}

    @Override
	public final String getStopAction() {
		return "com.ixlerel.dev14664.app737692.soundboard.action.STOP";
	}

    @Override
	public final String getSkipAction() {
		return "com.ixlerel.dev14664.app737692.soundboard.action.SKIP";
	}

    @Override
	public final String getRewindAction() {
		return "com.ixlerel.dev14664.app737692.soundboard.action.REWIND";
	}

    @Override
	protected final void onPlaybackReset() {
	}

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
        public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The intent is handed straight to onStartCommand in this process rather than sent
				// through startService, so it lands in the PAUSE branch and calls pause(true);
				// startId 0 is passed.
				Intent i = new Intent("com.ixlerel.dev14664.app737692.soundboard.action.PAUSE", null, context, AudioService.class);
				i.putExtra("com.ixlerel.dev14664.app737692.extra.IGNORE_PAUSE_IF_STOPPED", true);
	    		onStartCommand(i, 0, 0);
			}
		}
	};
}
