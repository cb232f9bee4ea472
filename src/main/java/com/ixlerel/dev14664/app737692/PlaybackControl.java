/*
 * Wraps one MediaPlayer for its whole life, with the owning AudioService as every listener, and
 * tracks whether the current source can seek. prepare resets the player, sets either an asset
 * descriptor or a URL, and starts async preparation. start is valid only after the service gets
 * onPrepared. reset clears seekability, and release ends the player for good.
 */
package com.ixlerel.dev14664.app737692;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The MediaPlayer that AudioService plays through, with what it can do for the current source.
 */
public class PlaybackControl {
    /** What a source allows: a live stream can't seek. */
    public enum ControlAction { SEEK_TO }

    private final MediaPlayer player = new MediaPlayer();
    private boolean seekable;

    PlaybackControl(AudioService service) {
        player.setOnPreparedListener(service);
        player.setOnCompletionListener(service);
        player.setOnErrorListener(service);
        player.setOnSeekCompleteListener(service);
        player.setOnBufferingUpdateListener(service);
        player.setAudioAttributes(service.getAudioAttributes());
    }

    public boolean supports(ControlAction action) {
        // The action argument is ignored: every query answers with seekable, which is false after
        // reset and for live sources.
        return seekable;
    }

    /** Prepares the asset file, or the URL, for playback; onPrepared follows. */
    void prepare(AssetFileDescriptor asset, String url, boolean live) throws IOException {
        player.reset();
        if (asset != null) {
            player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            // The asset descriptor is closed right after it is handed to the player.
            asset.close();
        } else {
            player.setDataSource(url);
        }
        seekable = !live;
        player.prepareAsync();
    }

    public void seekTo(int positionMillis) {
        player.seekTo(positionMillis);
    }

    void start() {
        player.start();
    }

    void pause() {
        player.pause();
    }

    void reset() {
        seekable = false;
        player.reset();
    }

    void release() {
        player.release();
    }

    boolean isPlaying() {
        return player.isPlaying();
    }

    int getDuration() {
        return player.getDuration();
    }

    int getCurrentPosition() {
        return player.getCurrentPosition();
    }
}
