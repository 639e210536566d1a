package com.solmetra.datamatrixscanner;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Gives scan feedback with one prepared MediaPlayer that is reused for every beep.
 */
final class BeepManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {

	private static final String TAG = BeepManager.class.getSimpleName();

	private final Activity activity;
	private MediaPlayer mediaPlayer;
	private boolean vibrateEnabled;
	private boolean beepEnabled;

	BeepManager(Activity activity) {
		this.activity = activity;
		this.mediaPlayer = null;
		
		configure(false, true);
	}

	private MediaPlayer createPlayer(Context context) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			// The descriptor is closed as soon as setDataSource returns; the player does not need
			// it kept open.
			try (AssetFileDescriptor file = context.getResources().openRawResourceFd(RawIds.beepSoundId)) {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			}
			// Both channels at a tenth of the stream volume.
			mediaPlayer.setVolume(0.1f, 0.1f);
			mediaPlayer.prepare();
			return mediaPlayer;
		} catch (IOException | RuntimeException ioe) {
			Log.w(TAG, ioe);
			mediaPlayer.release();
			// Returns null on failure, and playFeedback then skips the beep.
			return null;
		}
	}

	/**
	 * Beeps only when the ringer is in normal mode.
	 * @param playBeep if true, we should play a beep as soon as we're allowed.
	 * @param context context to get system services from
	 * @return shouldBeep if we should beep.
	 */
	private static boolean shouldBeep(boolean playBeep, Context context) {
		boolean shouldPlayBeep = playBeep;
		if (shouldPlayBeep) {
			AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioService != null) {
				// If the audio service is unavailable, the requested value is kept.
				shouldPlayBeep = audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
			}
		}
		return shouldPlayBeep;
	}

	public synchronized void close() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	synchronized void playFeedback() {
		// Replays the same player. onCompletion has rewound it to the start.
		if (beepEnabled && mediaPlayer != null) mediaPlayer.start();
		
		if (vibrateEnabled) {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 200 ms.
			if (vibrator != null) vibrator.vibrate(200);
		}
	}
	
	synchronized void configure(boolean doVibrate, boolean doBeep) {
		// The ringer mode is read only here, so later ringer changes take effect only on the next
		// configure.
		beepEnabled = shouldBeep(doBeep, activity);
		vibrateEnabled = doVibrate;
		// The player is created whenever a beep is requested, even if the ringer mode disabled it.
		if (doBeep && mediaPlayer == null) {
			// Lets the volume keys control the stream the beep plays on.
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = createPlayer(activity);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When the beep has finished playing, rewind to queue up another one.
		mp.seekTo(0);
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			// the media server died, so finish
			activity.finish();
		} else {
			// possibly media player error, so release and recreate
			mp.release();
			mediaPlayer = null;
			// Recreates the player with the defaults, which also turns vibration off.
			configure(false, true);
		}
		// True marks the error as handled, so onCompletion is not called for it.
		return true;
	}
}
