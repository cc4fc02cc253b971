/*
 * Queues audio items, asks for audio focus for each item it starts, and hands playback from one
 * item to the next. The controller field holds the current state object: pendingController while
 * nothing plays, simpleController while an item plays, and priorityController while a base player
 * item plays with a priority item queued behind it. Callers use controller.add to queue or start
 * an item, and controller.advance when the current item ends. A CountFlagResult event parks the
 * current item in stoppingPlayer and starts the next queued item. The parked item is resumed once
 * the queue runs dry, unless a base player item comes next and stops it.
 */
package app.tts;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.audio.AudioItem;
import app.audio.BasePlayerItem;
import app.audio.PriorityItem;
import app.player.RouteController;
import events2.Callback;
import events2.CountFlagResult;

public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    public static AudioFocusManager instance;
    public final PendingController pendingController;
    public final PriorityController priorityController;
    public final SimpleController simpleController;
    public AudioManager audioManager;
    public final LinkedList<AudioItem> queue;
    /**
     * The item that holds audio focus and receives focus-change calls; null while idle.
     */
    public AudioItem currentPlayer;
    /**
     * An item interrupted by a CountFlagResult event. It is kept so that a later advance that
     * finds the queue empty can resume it; null when nothing is parked.
     */
    public AudioItem stoppingPlayer;
    public Callback<CountFlagResult> focusListener;
    public FocusStateListener controller;
    public final Scheduler scheduler = new Scheduler();

    /**
     * Both handlers are bound to the looper of the thread that first loads this class, so start
     * and resume run on that thread rather than on the caller's.
     */
    public static Handler startHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ((AudioItem) msg.obj).start();
        }
    };

    public static Handler resumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ((AudioItem) msg.obj).resume();
        }
    };

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes only matter while an item is current; before the first start and after
        // going idle they are ignored.
        if (this.currentPlayer == null) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // вернулись, продолжим воспроизведение
                this.currentPlayer.resume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                this.currentPlayer.player.pause();
                break;
            // Ducking is ignored, so the current item keeps playing at its usual volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
        }
    }

    public AudioFocusManager(Context context) {
        queue = new LinkedList<>();
        pendingController = new PendingController();
        simpleController = new SimpleController();
        priorityController = new PriorityController();

        // Runs when a CountFlagResult event is dispatched, for instance by AudioPlayer.resume. The
        // current item records the event's count and flag and is parked, then the next queued
        // item, if any, is prepared and started.
        focusListener = new Callback<CountFlagResult>() {
            @Override
            public void onEvent(CountFlagResult result) {
                stoppingPlayer = currentPlayer;
                stoppingPlayer.updateProgress(result.count, result.enabled);

                if (!queue.isEmpty()) {
                    AudioItem item = pollQueue();
                    item.prepare();
                    // A base player item replaces the parked item outright: the parked item is
                    // stopped and forgotten instead of waiting to resume, and the state becomes
                    // simple.
                    if (isBasePlayerItem(item)) {
                        if (stoppingPlayer != null) {
                            stoppingPlayer.player.stop();
                            stoppingPlayer = null;
                        }
                        controller = simpleController;
                    }
                    requestAndStart(item);
                }
            }
        };

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        RouteController.getInstance().addListener(CountFlagResult.class, focusListener);

        // Starts idle, so the first add plays at once instead of queueing.
        controller = pendingController;
    }

    public boolean isBasePlayerItem(AudioItem item) {
        return item != null ? item instanceof BasePlayerItem : false;
    }

    public boolean isPriorityItem(AudioItem item) {
        return item != null ? item instanceof PriorityItem : false;
    }

    /**
     * Locks the queue so polling cannot interleave with enqueue or setNext on another thread;
     * returns null when the queue is empty.
     */
    public AudioItem pollQueue() {
        synchronized (queue) {
            return queue.poll();
        }
    }

    /**
     * If focus is refused, the item does not become current and is not started, and an item that
     * was polled is no longer in the queue either. The start itself is posted to startHandler
     * rather than called directly.
     */
    public void requestAndStart(AudioItem item) {
        if (requestFocus(item)) {
            currentPlayer = item;

            Message msg = new Message();
            msg.obj = item;
            startHandler.sendMessage(msg);
        }
    }

    /**
     * Used to bring back the parked item: it becomes current again and is resumed, not restarted,
     * and the state becomes simple.
     */
    public void requestAndPlayPriority(AudioItem item) {
        if (requestFocus(item)) {
            currentPlayer = item;
            controller = simpleController;

            Message msg = new Message();
            msg.obj = item;
            resumeHandler.sendMessage(msg);
        }
    }

    private boolean requestFocus(AudioItem item) {
        // A null item returns false without asking the system. Otherwise it asks for permanent
        // focus on the music stream, with this manager as the listener for later focus changes.
        return item != null ? audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED : false;
    }

    /**
     * Adding a priority item can first prune the queue through removeRedundant, under the same
     * queue lock.
     */
    public void enqueue(AudioItem item) {
        synchronized (queue) {
            if (item instanceof PriorityItem) {
                if (PriorityItem.RouteMode.DEFAULT != null) {
                    removeRedundant();
                }
            }

            queue.add(item);
        }
    }

    public void removeRedundant() {
        // Matches are gathered first and removed after the loop, because removing from the
        // LinkedList inside the for-each loop would throw ConcurrentModificationException.
        final List<AudioItem> redundantItems = new ArrayList<>();

        for (final AudioItem item : queue) {
            if (item instanceof PriorityItem) {
                if (PriorityItem.RouteMode.OFF_ROUTE != null &&
                        PriorityItem.RouteMode.ON_ROUTE != null) {
                    continue;
                }

                redundantItems.add(item);
            }
        }

        queue.removeAll(redundantItems);
    }

    /**
     * Lets PlayerController stop the current item and put a request in place of what is queued.
     * Callers hold this manager's lock.
     */
    public final class Scheduler {

        /**
         * Stops the current item and moves on, as if it had finished.
         */
        public void stop() {
            if (currentPlayer != null) {
                currentPlayer.player.stop();
            }
            // Depending on the current state, advancing picks the next queued item, resumes a
            // parked item, or goes idle.
            controller.advance();
        }

        /**
         * Drops the queued items; a non-null item is added in their place, and starts at once
         * when nothing plays.
         */
        public void setNext(AudioItem item) {
            synchronized (queue) {
                // Clearing happens before add, so in the simple or priority state the new item
                // ends up alone in the queue; in the pending state add starts it at once.
                queue.clear();
            }
            if (item != null) {
                controller.add(item);
            }
        }
    }

    /**
     * State interface behind the controller field: add takes a new item, and advance moves on when
     * the current item finishes or is stopped.
     */
    public interface FocusStateListener {
        void add(AudioItem item);

        void advance();
    }

    public final class PriorityController implements FocusStateListener {

        @Override
        public void add(AudioItem item) {
            enqueue(item);
        }

        @Override
        public void advance() {
            // Focus is given up before the next item asks for it again, so each item makes its own
            // request.
            if (currentPlayer != null) {
                audioManager.abandonAudioFocus(AudioFocusManager.this);
            }

            if (!queue.isEmpty()) {
                AudioItem item = pollQueue();
                item.prepare();
                // As in focusListener, a base player item ends any parked item.
                if (isBasePlayerItem(item)) {
                    if (stoppingPlayer != null) {
                        stoppingPlayer.player.stop();
                        stoppingPlayer = null;
                    }
                    controller = simpleController;
                }
                requestAndStart(item);

                // After starting, the state is chosen again. An empty queue means simple; a base
                // item now playing with a priority item at the head keeps the priority state and
                // calls play on the current item.
                if (queue.isEmpty()) {
                    controller = simpleController;
                } else if (
                        isBasePlayerItem(currentPlayer) &&
                                !queue.isEmpty() &&
                                isPriorityItem(queue.getFirst())
                ) {
                    controller = priorityController;
                    currentPlayer.play();
                }
            } else {
                // The queue is empty: resume the parked item if there is one, otherwise go idle
                // with no current item.
                if (stoppingPlayer != null) {
                    requestAndPlayPriority(stoppingPlayer);
                    stoppingPlayer = null;
                } else {
                    if (isBasePlayerItem(currentPlayer)) {
                        BasePlayerItem item = (BasePlayerItem) currentPlayer;
                    }
                    controller = pendingController;
                    currentPlayer = null;
                }
            }
        }
    }

    public final class SimpleController implements FocusStateListener {

        @Override
        public void add(AudioItem item) {
            enqueue(item);
            if (isBasePlayerItem(currentPlayer) && isPriorityItem(item)) {
                controller = priorityController;
                currentPlayer.play();
            }
        }

        @Override
        public void advance() {
            if (currentPlayer != null) {
                audioManager.abandonAudioFocus(AudioFocusManager.this);
            }

            // The next item starts without touching any parked item; the check for a following
            // priority item matches the priority state's.
            if (!queue.isEmpty()) {
                AudioItem item = pollQueue();
                item.prepare();
                requestAndStart(item);
                if (isBasePlayerItem(currentPlayer) &&
                        !queue.isEmpty() &&
                        isPriorityItem(queue.getFirst())
                ) {
                    controller = priorityController;
                    currentPlayer.play();
                }
            } else {
                if (stoppingPlayer != null) {
                    requestAndPlayPriority(stoppingPlayer);
                    stoppingPlayer = null;
                } else {
                    if (isBasePlayerItem(currentPlayer)) {
                        BasePlayerItem item = (BasePlayerItem) currentPlayer;
                    }
                    controller = pendingController;
                    currentPlayer = null;
                }
            }
        }
    }

    public final class PendingController implements FocusStateListener {

        @Override
        public void add(AudioItem item) {
            controller = simpleController;
            requestAndStart(item);
        }

        @Override
        public void advance() {
            if (stoppingPlayer != null) {
                requestAndPlayPriority(stoppingPlayer);
                stoppingPlayer = null;
            }
        }
    }
}
