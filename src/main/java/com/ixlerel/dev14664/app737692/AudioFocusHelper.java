/*
 * Wraps AudioManager focus calls for AudioService in both the AudioFocusRequest form and the older
 * stream form. Each call's result becomes true only when it equals AUDIOFOCUS_REQUEST_GRANTED. It
 * is the focus-change listener for the stream form and for requests built with it, and forwards
 * every change to AudioService.onFocusChanged.
 */
package com.ixlerel.dev14664.app737692;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks Android for audio focus for AudioService and hands focus changes back to it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    public boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Older stream-based request for AUDIOFOCUS_GAIN, with this object as listener; the API is
     * deprecated, hence the suppressed warning.
     */
    @SuppressWarnings("deprecation")
    public boolean requestStreamFocus(int stream) {
        return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocusRequest(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean abandonFocus() {
        // Must pass the same listener that requested focus in the stream form.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.onFocusChanged(focusChange);
    }
}
