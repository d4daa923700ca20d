package com.ixravio.staff.manager.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.ixravio.staff.manager.application.StaffManagerApplication;
import com.google.common.collect.Queues;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Lazy singleton that plays queued sounds one at a time on a single daemon thread and vibrates or
 * beeps for new alerts.
 */
public class PeripheralManager {

    private static final String TAG = PeripheralManager.class.getSimpleName();

    /**
     * Full volume on the voice call stream, so the tone can be heard during a call, when other
     * sounds are replaced by it.
     */
    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
    private static PeripheralManager instance;
    private MediaPlayer mediaPlayer;
    private final BlockingQueue<Integer> soundQueue = Queues.newLinkedBlockingQueue();
    /**
     * Resource id of the sound now playing, or 0 for none. Volatile because it is written by the
     * play thread and read by callers of playSoundFile.
     */
    private volatile int currentlyPlayingSound = 0;

    private PeripheralManager() {
        /*
         * The thread to play the sounds on the device, retrieve the sound from the queue and play it.
         */
        Thread playSoundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Blocks until a sound is queued. The loop never ends, so the daemon flag
                        // is what lets the process exit.
                        final int soundId = soundQueue.take();

                        //setting the current sound
                        currentlyPlayingSound = soundId;

                        /*
                         * We only want to proceed to wait to take another sound off the queue once the current
                         * sound's completion listener completes, so the thread waits on this latch.
                         */
                        final CountDownLatch latch = new CountDownLatch(1);

                        if (mediaPlayer == null) {
                            mediaPlayer = new MediaPlayer();
                        }

                        AssetFileDescriptor descriptor = getAssetFileDescriptor(soundId);

                        // Go playing
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                        try {
                            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                            // If preparing fails, the player is reset and the sound skipped, so
                            // later sounds still play.
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            Logger.e(TAG, "Exception occurred while preparing media player");
                            mediaPlayer.reset();
                            currentlyPlayingSound = 0;
                            continue;
                        } finally {
                            descriptor.close();
                        }

                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer completedPlayer) {
                                //reset the currently playing sound
                                currentlyPlayingSound = 0;

                                // The player is released when the queue is empty and only reset
                                // when more sounds are waiting, so back-to-back sounds reuse one
                                // instance.
                                if (soundQueue.size() == 0) {
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                                else {
                                    mediaPlayer.reset();
                                }
                                latch.countDown();
                            }
                        });
                        mediaPlayer.start();
                        latch.await();
                    } catch (Exception e) {
                        Logger.e(TAG, "Error playing sound.", e);
                    }
                }
            }
        });
        playSoundThread.setDaemon(true);
        playSoundThread.setName("Play Sound Thread");
        playSoundThread.start();
    }

    /**
     * Not synchronized. Two threads calling this for the first time could each create an instance
     * and its play thread.
     */
    public static PeripheralManager getInstance() {
        if (instance == null) {
            instance = new PeripheralManager();
        }
        return instance;
    }

    /**
     * Vibrates the phone if it has a vibrator and isn't in silent mode.
     *
     * @param pattern the vibration pattern
     * @param indexOfRepeat index in the pattern at which to repeat, or -1 for no repeat
     * @return The vibrator that will be vibrated or null if no vibrator is available
     */
    private Vibrator vibrateThePhoneIfPossible(long[] pattern, int indexOfRepeat) {
        AudioManager audioManager = ((AudioManager) StaffManagerApplication.getInstance().getSystemService(Context.AUDIO_SERVICE));
        Vibrator vibrator = (Vibrator) StaffManagerApplication.getInstance().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator() && AudioManager.RINGER_MODE_SILENT != audioManager.getRingerMode()) {
            vibrator.vibrate(pattern, indexOfRepeat);
            return vibrator;
        } else {
            Logger.w(TAG, "No vibrator found.");
        }
        return null;
    }

    /**This method should be called when we want to play custom sound files, including default sound files.
     *
     * If the sound file doesn't exist in the current queue to play, then we add the sound to the queue.
     * The @soundQueue will be processed sequentially for playing the sound files.
     * If the @soundQueue already contains the sound file to be played, no further action is taken.
     * Once the sound file in the queue finished playing, the next sound is taken off the queue.
     *
     * @param soundFile sound file resource id of the file to play
     * @param vibrationPattern the vibration pattern used when the sound is queued
     * @param toneForBanner this is value of the tone used to generate sound. Constants exist in
     * {@link android.media.ToneGenerator} class.
     */
    public void playSoundFile(int soundFile, long[] vibrationPattern, int toneForBanner) {
        AudioManager audioManager = ((AudioManager) StaffManagerApplication.getInstance().getSystemService(Context.AUDIO_SERVICE));
        // During a call or VoIP session only the tone plays: nothing is queued and the phone does
        // not vibrate.
        if (AudioManager.MODE_IN_CALL == audioManager.getMode() || AudioManager.MODE_IN_COMMUNICATION == audioManager.getMode()) {
            // Need to play the tone instead as we can't play sounds from other apps during a phone call
            toneGenerator.startTone(toneForBanner);
        }
        else {
            // Only a newly queued sound vibrates, so repeated alerts for the same sound neither
            // stack in the queue nor vibrate again.
            if (!soundQueue.contains(soundFile) && currentlyPlayingSound != soundFile) {
                soundQueue.add(soundFile);
                vibrateThePhoneIfPossible(vibrationPattern, -1);
            } else {
                Logger.d(TAG, "Queue already contains sound to be played or sound is currently playing, returning.");
                return;
            }
        }
    }

    /**
     * Gets the asset file descriptor for specific sound id
     * @param soundId of the sound
     * @return the asset file descriptor of the sound.
     */
    private AssetFileDescriptor getAssetFileDescriptor(int soundId) {
        // The caller owns the returned descriptor and closes it once the player has read from it.
        return StaffManagerApplication.getInstance().getApplicationContext().getResources().openRawResourceFd(soundId);
    }

    /**
     * A period of 0 or less plays once after the delay. A positive period repeats until the caller
     * cancels the returned Timer.
     */
    public synchronized Timer scheduleNotification(final int mediaResource, final int beepTone,
                                                   final long[] vibrationPattern, long delay, long period) {
        Log.d(TAG, "timer scheduled with delay " + delay);
        Timer locTimer = new Timer();
        TimerTask locTimerTask = new TimerTask() {
            @Override
            public void run() {
                playSoundFile(mediaResource, vibrationPattern, beepTone);
            }
        };
        if (period > 0) {
            locTimer.schedule(locTimerTask, delay, period);
        }
        else {
            locTimer.schedule(locTimerTask, delay);
        }
        return locTimer;
    }
}
