/*
 * Plays the directives AVS sends and reports the player's state. Speech items queue in speakQueue
 * and play strictly one at a time on the speak thread, with each MediaPlayer callback handing back
 * to that thread. Audio items run on the play thread under this object's lock, with a waiting
 * queue that follows each item's play behavior. Alerts are scheduled on a main-looper Handler and
 * sounded through the manager. speakQueue's lock guards the speech fields and the instance lock
 * guards the audio and alert fields, while state is volatile so getState can read it unlocked;
 * every state change goes out both as a broadcast and through manager.sendPlayerState.
 */
package com.zentalia.lpvr.avslib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsDeleteAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsClearQueueItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsStopItem;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsExpectSpeechItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Plays what AVS sends: speech (SpeechSynthesizer) one item after another on the speak thread,
 * audio (AudioPlayer) on the play thread, and alerts (Alerts) at their scheduled time through the
 * manager's sounds. Every change of the audio state is broadcast as ACTION_STATE_CHANGED.
 */
public class LPAVSPlayer {

    /**
     * Broadcast on every real change of state, with the new code in the PLAYER_STATE int extra.
     */
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPVSPlayerStateChangeNotify";
    public static final String PLAYER_STATE = "com.zentalia.lpvr.avslib.PLAYER_STATE";

    /**
     * The codes LPAVSPlayerRN exports as lp_player_state.
     */
    public class LpPlayerState {
        /**
         * FINISHED marks a stream that played to its end; STOPPED marks one ended by a Stop, an
         * error, a failed setup, or next or previous.
         */
        public static final int LP_PLAYER_STATE_IDLE = 0,
                LP_PLAYER_STATE_PLAYING = 1,
                LP_PLAYER_STATE_STOPPED = 2,
                LP_PLAYER_STATE_PAUSED = 3,
                LP_PLAYER_STATE_BUFFER_UNDERRUN = 4,
                LP_PLAYER_STATE_FINISHED = 5;
    }

    /**
     * Starts the recognition an ExpectSpeech asked for, once the speech before it is over. Every new
     * recognition or cancellation in the manager removes it.
     */
    static final int MSG_EXPECT_SPEECH = 567;
    // A sounding alert is sounded again at this interval until it is stopped.
    private static final long ALERT_REPEAT_MS = 3000;

    /**
     * The application context, so holding it keeps no activity alive.
     */
    private Context context;
    /**
     * Owns the speech state, event sending, recognition and alert sounds; this player calls into
     * it from every thread it uses.
     */
    private LPAVSManager manager;
    private AudioManager audioManager;

    // speech
    private final LinkedList<AvsSpeakItem> speakQueue = new LinkedList<>();
    /**
     * Non-null from the moment speakNext takes an item until finishSpeak or interruptSpeech clears
     * it; callbacks compare against it to tell whether they are stale.
     */
    private AvsSpeakItem currentSpeak;
    private MediaPlayer speakPlayer;
    /**
     * Holds at most one item; a second ExpectSpeech arriving during speech replaces the first.
     */
    private AvsExpectSpeechItem pendingExpectSpeech;

    // audio
    private final LinkedList<AvsPlayAudioItem> playQueue = new LinkedList<>();
    /**
     * Set while a stream is loaded, whether it is preparing, playing or paused; playItem and
     * playNextAudio start another stream only when it is null.
     */
    private AvsPlayAudioItem currentPlay;
    private MediaPlayer audioPlayer;
    /**
     * True only between onPrepared and the release; isPlaying, pause, start and position queries
     * are made only while it is set.
     */
    private boolean audioPrepared;
    /**
     * Written only in setState and volatile, so getState and getNotificationState can read it
     * without the lock.
     */
    private volatile int state = LpPlayerState.LP_PLAYER_STATE_IDLE;

    // scheduled alerts, by token
    private final Map<String, Runnable> alertTasks = new HashMap<>();
    /**
     * The alert sounding now, or null; a new alert that comes due while one sounds stops the old
     * one first.
     */
    private AvsSetAlertItem activeAlert;
    /**
     * Stream id returned by manager.playAlert, kept so stopAlertPlayback can stop the sound; 0
     * means none.
     */
    private int alertStreamId;

    /**
     * AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK is not matched, so ducking leaves the music playing, and
     * a regained focus does nothing.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Another app took the focus: the music pauses and stays paused until play() is called.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pauseLocal();
            }
        }
    };

    /**
     * Bound to the main looper, so recognition requests and alert tasks all run on the main thread
     * in the order they were posted.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_EXPECT_SPEECH) {
                manager.startRecognizeWithInitiator((Initiator) msg.obj);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs inside the manager's constructor, so it uses the manager passed in and never
     * LPAVSManager.getInstance().
     */
    LPAVSPlayer(@NonNull Context context, @NonNull LPAVSManager manager) {
        this.context = context.getApplicationContext();
        this.manager = manager;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    // ------------------------------------------------------------------ speech

    public void enqueueSpeak(AvsSpeakItem item) {
        // The queue lock is released before scheduling, so the speak thread can take the item at
        // once.
        synchronized (speakQueue) {
            speakQueue.add(item);
        }
        playNextSpeak();
    }

    /**
     * Plays the next waiting speech on the speak thread, unless one is playing already.
     */
    public void playNextSpeak() {
        // All speech progress goes through this executor; the currentSpeak check in speakNext
        // keeps a second call from starting a parallel speech.
        ThreadPoolUtil.getInstance().getSpeakThread().execute(new Runnable() {
            @Override
            public void run() {
                speakNext();
            }
        });
    }

    private void speakNext() {
        final AvsSpeakItem item;
        synchronized (speakQueue) {
            // A speech is already playing; its finishSpeak calls speakNext again when it ends.
            if (currentSpeak != null) {
                return;
            }
            item = speakQueue.poll();
            if (item == null) {
                // An empty queue is the point where the speech state goes back to idle and an
                // awaited ExpectSpeech is released; this runs while the queue lock is still held.
                onSpeechQueueDone();
                return;
            }
            currentSpeak = item;
        }
        try {
            // One fixed cache file serves every speech; it can be overwritten because the previous
            // speech's player is released before speakNext takes a new item.
            File file = writeAudio("avs_speak.mp3", item.getAudio());
            final MediaPlayer mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(file.getAbsolutePath());
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    synchronized (speakQueue) {
                        // An interrupt or a newer speech since prepareAsync makes this item stale,
                        // and it is not started.
                        if (currentSpeak != item) {
                            return;
                        }
                        player.start();
                    }
                    // The speaking state and SpeechStarted come only once playback really begins,
                    // not when the item was queued.
                    manager.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_SPEAKING);
                    manager.sendEvent(LPAVSEvent.getSpeechStartedEvent(item.getToken()), "", null);
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    finishSpeak(item, true);
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    Log.i("AVS_TAG", "LPAVSPlayer : speech error " + what + "/" + extra);
                    finishSpeak(item, false);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // onCompletion and the item finishes only once.
                    return true;
                }
            });
            synchronized (speakQueue) {
                // interruptSpeech may have run while the listeners were being set; the player is
                // then released here instead of being stored.
                if (currentSpeak != item) {
                    // interrupted meanwhile
                    mp.release();
                    return;
                }
                speakPlayer = mp;
            }
            // Playback begins in onPrepared, not here.
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A file or data-source failure ends the item without SpeechFinished and moves on to
            // the next one.
            finishSpeak(item, false);
        }
    }

    /**
     * Ends one speech: SpeechFinished goes out for a speech that played to its end, and the next
     * one starts.
     */
    private void finishSpeak(final AvsSpeakItem item, final boolean played) {
        // Handed to the speak thread so the finish and the next start run in the same sequence as
        // speakNext, not on MediaPlayer's callback thread.
        ThreadPoolUtil.getInstance().getSpeakThread().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (speakQueue) {
                    // An item that interruptSpeech already dropped gets no event and does not
                    // start the next one.
                    if (currentSpeak != item) {
                        return;
                    }
                    currentSpeak = null;
                    releaseSpeakPlayer();
                }
                if (played) {
                    // Sent outside the lock, and only for a speech that played to its end; an
                    // error sends nothing.
                    manager.sendEvent(LPAVSEvent.getSpeechFinishedEvent(item.getToken()), "", null);
                }
                speakNext();
            }
        });
    }

    private void onSpeechQueueDone() {
        // Only SPEAKING is reset, so a different speech state set in the meantime is left alone.
        if (manager.getSpeechState() == LPAVSManager.LpSpeechState.LP_SPEECH_STATE_SPEAKING) {
            manager.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE);
        }
        AvsExpectSpeechItem expect;
        synchronized (speakQueue) {
            expect = pendingExpectSpeech;
            pendingExpectSpeech = null;
        }
        if (expect != null) {
            // The recognition is posted to the main looper rather than started on the speak
            // thread, so removeHandlerMessage can still cancel it before it runs.
            handler.sendMessage(handler.obtainMessage(MSG_EXPECT_SPEECH, expect.getInitiator()));
        }
    }

    /**
     * Stops the speech that is playing and drops the waiting ones; no SpeechFinished is sent for
     * them.
     */
    public void interruptSpeech() {
        boolean wasSpeaking;
        synchronized (speakQueue) {
            // A queued item that never started counts as speaking too, so the state is reset even
            // before the first onPrepared.
            wasSpeaking = currentSpeak != null || !speakQueue.isEmpty();
            speakQueue.clear();
            currentSpeak = null;
            pendingExpectSpeech = null;
            releaseSpeakPlayer();
        }
        // The state is reset outside the lock; the audio itself was already silenced by the
        // release above.
        if (wasSpeaking && manager.getSpeechState() == LPAVSManager.LpSpeechState.LP_SPEECH_STATE_SPEAKING) {
            manager.setSpeechState(LPAVSManager.LpSpeechState.LP_SPEECH_STATE_IDLE);
        }
    }

    private void releaseSpeakPlayer() {
        // Called only with the speakQueue lock held, from finishSpeak and interruptSpeech.
        if (speakPlayer != null) {
            // release() also stops it, in any state.
            speakPlayer.release();
            speakPlayer = null;
        }
    }

    private void expectSpeech(AvsExpectSpeechItem item) {
        synchronized (speakQueue) {
            // The same test interruptSpeech uses for speaking; with nothing queued or playing,
            // listening starts straight away.
            if (currentSpeak != null || !speakQueue.isEmpty()) {
                // Listening starts when the speech in front of it is over.
                pendingExpectSpeech = item;
                return;
            }
        }
        // The Initiator travels as msg.obj, and handleMessage casts it back.
        handler.sendMessage(handler.obtainMessage(MSG_EXPECT_SPEECH, item.getInitiator()));
    }

    public void removeHandlerMessage(int what) {
        // Drops every waiting message with that code; with MSG_EXPECT_SPEECH this cancels a
        // recognition that was posted but has not run yet.
        handler.removeMessages(what);
    }

    // ------------------------------------------------------------------ items

    /**
     * Takes every item in dispatch order and returns at once: audio and alert work runs on the play
     * thread and the main looper, so an item never holds up the items behind it. Items of other
     * interfaces are left to AndroidSystemHandler.
     */
    public void handleItem(final AvsItem item) {
        // Play, Stop and ClearQueue go to the play thread; the methods they call are synchronized
        // on this player, so they never run at the same time as the MediaPlayer callbacks below.
        if (item instanceof AvsPlayAudioItem || item instanceof AvsStopItem || item instanceof AvsClearQueueItem) {
            ThreadPoolUtil.getInstance().getPlayThread().execute(new Runnable() {
                @Override
                public void run() {
                    if (item instanceof AvsPlayAudioItem) {
                        playItem((AvsPlayAudioItem) item);
                    } else if (item instanceof AvsStopItem) {
                        stopAudio(LpPlayerState.LP_PLAYER_STATE_STOPPED);
                    } else {
                        clearQueue((AvsClearQueueItem) item);
                    }
                }
            });
        } else if (item instanceof AvsSetAlertItem) {
            // Alert items are handled on the calling thread, but they only schedule work on the
            // handler, so they return quickly.
            setAlert((AvsSetAlertItem) item);
        } else if (item instanceof AvsDeleteAlertItem) {
            deleteAlert(((AvsDeleteAlertItem) item).getToken());
        } else if (item instanceof AvsExpectSpeechItem) {
            // ExpectSpeech stays on the calling thread; it only checks the speech queue and posts
            // a message.
            expectSpeech((AvsExpectSpeechItem) item);
        }
    }

    // ------------------------------------------------------------------ audio

    private synchronized void playItem(AvsPlayAudioItem item) {
        String behavior = item.getPlayBehavior();
        // Every behavior but ENQUEUE drops the waiting items first; a null behavior counts as
        // REPLACE_ALL, because both string tests fail for it.
        if (!"ENQUEUE".equals(behavior)) {
            playQueue.clear();
        }
        if ("ENQUEUE".equals(behavior) || "REPLACE_ENQUEUED".equals(behavior)) {
            // With nothing loaded, the item starts at once instead of waiting for a completion
            // that will not come.
            if (currentPlay == null) {
                startAudio(item);
            } else {
                playQueue.add(item);
            }
        } else {
            // REPLACE_ALL. A Play for the stream that is already loaded (the answer to play())
            // keeps it where it is.
            if (currentPlay != null && audioPlayer != null && TextUtils.equals(currentPlay.getToken(), item.getToken())
                    && !TextUtils.isEmpty(item.getToken())) {
                // With the same token while playing or still preparing, nothing changes and the
                // item is dropped.
                if (audioPrepared && state == LpPlayerState.LP_PLAYER_STATE_PAUSED) {
                    resumeLocal();
                }
                return;
            }
            // Any other Play replaces the loaded stream; startAudio releases it first.
            startAudio(item);
        }
    }

    private synchronized void startAudio(final AvsPlayAudioItem item) {
        // The old player is released before the cache file is rewritten, so it has stopped reading
        // avs_play.mp3 before new bytes land in it.
        releaseAudioPlayer();
        currentPlay = item;
        try {
            final MediaPlayer mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            byte[] audio = item.getAudio();
            // Inline bytes win over the URL; a cid: URL is never passed to MediaPlayer, so without
            // bytes it counts as no audio.
            if (audio != null && audio.length > 0) {
                mp.setDataSource(writeAudio("avs_play.mp3", audio).getAbsolutePath());
            } else if (!TextUtils.isEmpty(item.getUrl()) && !item.getUrl().startsWith("cid:")) {
                mp.setDataSource(item.getUrl());
            } else {
                Log.i("AVS_TAG", "LPAVSPlayer : play without audio " + item.getToken());
                mp.release();
                currentPlay = null;
                // The item is skipped and the next queued one starts; the state is left as it was.
                playNextAudio();
                return;
            }
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    synchronized (LPAVSPlayer.this) {
                        // A player that was replaced or released since prepareAsync is ignored;
                        // the lock makes this callback wait until startAudio has stored
                        // audioPlayer.
                        if (audioPlayer != player) {
                            return;
                        }
                        audioPrepared = true;
                        // A stream carrying an offset starts from that point; an offset of 0
                        // starts it from the beginning.
                        if (item.getOffsetInMilliseconds() > 0) {
                            player.seekTo((int) item.getOffsetInMilliseconds());
                        }
                        // Focus is requested on every start, so playing again after a loss needs
                        // no separate request.
                        requestAudioFocus();
                        player.start();
                        setState(LpPlayerState.LP_PLAYER_STATE_PLAYING);
                    }
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    synchronized (LPAVSPlayer.this) {
                        if (audioPlayer != player) {
                            return;
                        }
                        // FINISHED is set before the next item starts, so listeners see FINISHED
                        // and then PLAYING once the next stream is prepared.
                        releaseAudioPlayer();
                        currentPlay = null;
                        setState(LpPlayerState.LP_PLAYER_STATE_FINISHED);
                    }
                    // The next item starts on the play thread, outside this lock and off
                    // MediaPlayer's callback thread.
                    ThreadPoolUtil.getInstance().getPlayThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            playNextAudio();
                        }
                    });
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    Log.i("AVS_TAG", "LPAVSPlayer : audio error " + what + "/" + extra);
                    synchronized (LPAVSPlayer.this) {
                        if (audioPlayer == player) {
                            // stopAudio also empties the queue, so an error ends the whole queue,
                            // not just this stream.
                            stopAudio(LpPlayerState.LP_PLAYER_STATE_STOPPED);
                        }
                    }
                    // Handled, so onCompletion does not follow and a failed stream never reaches
                    // FINISHED.
                    return true;
                }
            });
            // Stored before prepareAsync while the lock is held, so the identity checks in the
            // callbacks match this player.
            audioPlayer = mp;
            audioPrepared = false;
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failed setup drops the queue and sets STOPPED.
            stopAudio(LpPlayerState.LP_PLAYER_STATE_STOPPED);
        }
    }

    private synchronized void playNextAudio() {
        // Does nothing while a stream is loaded; the queue waits for that stream's completion.
        if (currentPlay == null) {
            AvsPlayAudioItem next = playQueue.poll();
            if (next != null) {
                startAudio(next);
            }
        }
    }

    private synchronized void clearQueue(AvsClearQueueItem item) {
        playQueue.clear();
        // Any other clear behavior only empties the queue and leaves the loaded stream playing.
        if ("CLEAR_ALL".equals(item.getClearBehavior())) {
            stopAudio(LpPlayerState.LP_PLAYER_STATE_STOPPED);
        }
    }

    /**
     * Stops and drops the stream that is loaded; the state becomes the one given.
     */
    private synchronized void stopAudio(int newState) {
        playQueue.clear();
        // Checked before the release, so stopping an empty player announces nothing unless IDLE is
        // asked for.
        boolean loaded = currentPlay != null || audioPlayer != null;
        releaseAudioPlayer();
        currentPlay = null;
        // Example: stopAudio(STOPPED) with nothing loaded leaves the state as it is, while
        // stopAudio(IDLE) always ends in IDLE, which setState skips if the state is already IDLE.
        if (loaded || newState == LpPlayerState.LP_PLAYER_STATE_IDLE) {
            setState(newState);
        }
    }

    /**
     * Callers hold the instance lock; audioPrepared is cleared even when there is no player.
     */
    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        audioPrepared = false;
    }

    private synchronized void pauseLocal() {
        // A player that is still preparing is not paused; the focus loss is then ignored and
        // playback starts once it is prepared.
        if (audioPlayer != null && audioPrepared && audioPlayer.isPlaying()) {
            audioPlayer.pause();
            setState(LpPlayerState.LP_PLAYER_STATE_PAUSED);
        }
    }

    private synchronized void resumeLocal() {
        // Focus is requested before restarting, so the music takes it back from whoever held it.
        if (audioPlayer != null && audioPrepared && !audioPlayer.isPlaying()) {
            requestAudioFocus();
            audioPlayer.start();
            setState(LpPlayerState.LP_PLAYER_STATE_PLAYING);
        }
    }

    private File writeAudio(String name, byte[] audio) throws IOException {
        // Written under a fixed name in the cache dir, replacing the previous content; the stream
        // is closed even when the write fails.
        File file = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(audio);
        } finally {
            out.close();
        }
        return file;
    }

    // ------------------------------------------------------------------ transport

    public void play() {
        resumeLocal();
        // Sent even when nothing local resumed; a Play for the loaded token that follows is
        // resumed in playItem instead of being reloaded.
        manager.sendEvent(LPAVSEvent.getPlayCommandIssuedEvent(), "", null);
    }

    public void pause() {
        pauseLocal();
        manager.sendEvent(LPAVSEvent.getPauseCommandIssuedEvent(), "", null);
    }

    public void next() {
        // The local stream is dropped before the event, so the next Play starts a new stream
        // rather than matching the old token.
        stopAudio(LpPlayerState.LP_PLAYER_STATE_STOPPED);
        manager.sendEvent(LPAVSEvent.getNextCommandIssuedEvent(), "", null);
    }

    public void previous() {
        stopAudio(LpPlayerState.LP_PLAYER_STATE_STOPPED);
        manager.sendEvent(LPAVSEvent.getPreviousCommandIssuedEvent(), "", null);
    }

    /**
     * @param volume music stream level, 0 to the stream maximum
     */
    public void setCurrentVolume(int volume) {
        // FLAG_VIBRATE is the only flag given, so no volume UI is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_VIBRATE);
        // The stream keeps the level within its range.
        volume = getVolume();
        // The percent comes from the level the stream actually kept, and a level of zero counts as
        // muted; a request above the maximum is stored and reported as the maximum.
        long percent = manager.getAndroidSystemHandler().volumeToPercent(volume);
        // The context pool is updated before the event goes out.
        ContextPool.getInstance().setVolumeState(percent, volume == 0);
        manager.sendVolumeChangedEvent(percent, volume == 0, null);
    }

    public void requestAudioFocus() {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    // ------------------------------------------------------------------ queries (never long)

    public synchronized boolean isPlaying() {
        // The prepared check comes first, so isPlaying is never asked of a player that is still
        // preparing.
        return audioPlayer != null && audioPrepared && audioPlayer.isPlaying();
    }

    /**
     * @return length of the loaded stream in ms, 0 when none is ready
     */
    public synchronized int getDuration() {
        // Also 0 while the stream is preparing; otherwise the value is whatever MediaPlayer
        // reports.
        return audioPlayer != null && audioPrepared ? audioPlayer.getDuration() : 0;
    }

    /**
     * @return position in the loaded stream in ms
     */
    public synchronized int getCurrentTime() {
        return audioPlayer != null && audioPrepared ? audioPlayer.getCurrentPosition() : 0;
    }

    public int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getState() {
        return state;
    }

    /**
     * The headset is told the player state (LpPlayerState) through NOTIFICATION_STATE.
     */
    public int getNotificationState() {
        // The same value getState returns.
        return state;
    }

    private void setState(int newState) {
        // Repeated states are dropped, so listeners hear only changes.
        if (state == newState) {
            return;
        }
        state = newState;
        Log.i("AVS_TAG", " PlayerState === " + newState);
        Intent intent = new Intent();
        intent.setAction(ACTION_STATE_CHANGED);
        intent.putExtra(PLAYER_STATE, newState);
        // sendBroadcast delivers later, while manager.sendPlayerState runs now on the caller's
        // thread, usually inside this player's lock.
        context.sendBroadcast(intent);
        manager.sendPlayerState();
    }

    // ------------------------------------------------------------------ alerts

    private synchronized void setAlert(final AvsSetAlertItem item) {
        final String token = item.getToken();
        // parseTime gives -1 for a missing or unreadable time, which fails the alert below just as
        // an empty token does.
        long time = parseTime(item.getScheduledTime());
        if (TextUtils.isEmpty(token) || time < 0) {
            manager.sendEvent(LPAVSEvent.getSetAlertFailedEvent(token), "", null);
            return;
        }
        // A SetAlert for a token that is already scheduled replaces the old schedule instead of
        // adding a second one.
        Runnable old = alertTasks.remove(token);
        if (old != null) {
            handler.removeCallbacks(old);
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                startAlert(item);
            }
        };
        // Example for the delay below: a time 5 s in the past gives max(0, -5000) = 0, and one 60
        // s ahead gives 60000 ms.
        alertTasks.put(token, task);
        // An alert whose time has passed sounds at once.
        handler.postDelayed(task, Math.max(0, time - System.currentTimeMillis()));
        // Success only means the alert is scheduled; it has not sounded yet.
        manager.sendEvent(LPAVSEvent.getSetAlertSucceededEvent(token), "", null);
    }

    private synchronized void deleteAlert(String token) {
        // A sounding alert with this token is stopped first, so AlertStopped goes out before
        // DeleteAlertSucceeded.
        if (activeAlert != null && TextUtils.equals(activeAlert.getToken(), token)) {
            stopAlertPlayback();
        }
        Runnable task = alertTasks.remove(token);
        if (task != null) {
            handler.removeCallbacks(task);
        }
        // Success is sent even for a token that was never scheduled.
        manager.sendEvent(LPAVSEvent.getDeleteAlertSucceededEvent(token), "", null);
    }

    private synchronized void startAlert(AvsSetAlertItem item) {
        // A task that DeleteAlert took out while it was due no longer sounds.
        if (alertTasks.remove(item.getToken()) == null) {
            return;
        }
        // Another sounding alert is stopped, with its own AlertStopped, before this one's
        // AlertStarted.
        if (activeAlert != null) {
            stopAlertPlayback();
        }
        activeAlert = item;
        manager.sendEvent(LPAVSEvent.getAlertStartedEvent(item.getToken()), "", null);
        manager.sendAlertState();
        // Sounds once now; soundAlert then reposts itself every ALERT_REPEAT_MS.
        soundAlert.run();
    }

    /**
     * Sounds the active alert again and again until it is stopped.
     */
    private final Runnable soundAlert = new Runnable() {
        @Override
        public void run() {
            synchronized (LPAVSPlayer.this) {
                if (activeAlert == null) {
                    return;
                }
                // Each round starts a new sound and keeps only the newest stream id.
                alertStreamId = manager.playAlert(activeAlert.getType());
                handler.postDelayed(this, ALERT_REPEAT_MS);
            }
        }
    };

    public synchronized boolean isAlertActive() {
        return activeAlert != null;
    }

    /**
     * Stops the sounding alert (talk key, the headset's stop key, DeleteAlert) and sends
     * AlertStopped; the alert is done with.
     */
    public synchronized void stopAlertPlayback() {
        if (activeAlert == null) {
            return;
        }
        String token = activeAlert.getToken();
        // Removing the callback ends the repeat, and activeAlert is cleared below too, so a repeat
        // already waiting on the lock finds nothing to sound.
        handler.removeCallbacks(soundAlert);
        if (manager.soundPool != null && alertStreamId != 0) {
            manager.soundPool.stop(alertStreamId);
        }
        alertStreamId = 0;
        activeAlert = null;
        // The token was read before activeAlert was cleared, so AlertStopped names the alert that
        // stopped.
        manager.sendEvent(LPAVSEvent.getAlertStoppedEvent(token), "", null);
        manager.sendAlertState();
    }

    /**
     * @return 1 while an alert is sounding, else 0 (byte 4 of ALERT_STATE)
     */
    public synchronized int getAlertState() {
        return activeAlert != null ? 1 : 0;
    }

    /**
     * @return ms since the epoch, -1 when the time cannot be read
     */
    private long parseTime(String scheduledTime) {
        if (TextUtils.isEmpty(scheduledTime)) {
            return -1;
        }
        // ISO 8601 as AVS sends it: 2017-08-21T18:10:00+0000, or with "Z" for UTC.
        String s = scheduledTime.endsWith("Z") ? scheduledTime.replace("Z", "+0000") : scheduledTime;
        try {
            // A new SimpleDateFormat on every call, since that class keeps parse state; Locale.US
            // keeps digit parsing independent of the device locale, and a trailing Z turned into
            // +0000 reads as UTC.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
    }

    // ------------------------------------------------------------------ session

    /**
     * After each sign-in: a player left stopped or finished from an earlier session starts idle.
     */
    public synchronized void prepare() {
        // A loaded player, even a paused one, keeps its state.
        if (audioPlayer == null) {
            setState(LpPlayerState.LP_PLAYER_STATE_IDLE);
        }
    }

    /**
     * Called after each sign-in, like setAvailable; nothing in the player depends on either.
     */
    public void setAuthorized(boolean authorized) {
    }

    public void setAvailable(boolean available) {
    }

    /**
     * On headset disconnect and on logout: speech, audio and a sounding alert stop, an awaited
     * ExpectSpeech is dropped and the listeners get empty player info. Scheduled alerts stay.
     */
    public void resetState() {
        // Speech stops first, then the awaited recognition is cancelled, then the alert and
        // finally the music; stopAudio(IDLE) always ends in IDLE.
        interruptSpeech();
        removeHandlerMessage(MSG_EXPECT_SPEECH);
        stopAlertPlayback();
        stopAudio(LpPlayerState.LP_PLAYER_STATE_IDLE);
        // Listeners get empty player info only once the audio is gone.
        manager.sendEmptyRenderInfo();
    }

    /**
     * After an hour without use: a paused stream is given up.
     */
    public synchronized void updateState() {
        // Only a paused stream is dropped; a playing one is left alone, and the state report goes
        // out whether or not anything changed.
        if (state == LpPlayerState.LP_PLAYER_STATE_PAUSED) {
            stopAudio(LpPlayerState.LP_PLAYER_STATE_STOPPED);
        }
        manager.sendPlayerState();
    }

    /**
     * On headset connect, before the waiting speech plays. The player's audio comes with the
     * directives and is written to the cache dir, which getCacheDir() creates: nothing to fetch.
     */
    public void downloadAssets() {
    }
}
