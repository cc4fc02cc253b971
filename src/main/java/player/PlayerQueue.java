/*
 * Holds two queues: entries, the POI and text items PlaybackController plays in order, and
 * pending, a one-slot place for a spoken instruction. The lazily made singleton registers
 * PlaybackController for both notices in its constructor, so addEntry may start playback at once
 * and enqueue may speak at once when the controller is idle.
 */
package player;

import java.util.ArrayList;
import java.util.LinkedList;

public final class PlayerQueue {

    public LinkedList<QueueEntry> entries = new LinkedList<>();
    public LinkedList<QueueItem> pending = new LinkedList<>();
    public ArrayList<StateListener> stateListeners;
    public ArrayList<ItemAddedListener> addListeners;

    public static PlayerQueue instance;

    public PlayerQueue() {
        PlaybackController pbCont = PlaybackController.getInstance();
        if (stateListeners == null) {
            stateListeners = new ArrayList<>();
        }
        stateListeners.add(pbCont);
        if (addListeners == null) {
            addListeners = new ArrayList<>();
        }
        addListeners.add(pbCont);
    }

    public void enqueue(QueueItem item) {
        // only the latest pending item is kept
        pending.poll();
        // LinkedList.add always returns true, so listeners are notified on every call.
        if (pending.add(item)) {
            if (addListeners == null) {
                addListeners = new ArrayList<>();
            }
            for (ItemAddedListener l : addListeners) {
                l.onItemAdded();
            }
        }
    }

    public void notifyStateListeners() {
        if (stateListeners == null) {
            stateListeners = new ArrayList<>();
        }
        for (StateListener l : stateListeners) {
            l.onQueueChanged();
        }
    }

    public static synchronized PlayerQueue getInstance() {
        if (instance == null) {
            instance = new PlayerQueue();
        }
        return instance;
    }

    public interface StateListener {
        void onQueueChanged();
    }

    public interface ItemAddedListener {
        void onItemAdded();
    }

    public void addEntry(QueueEntry entry) {
        if (entries.add(entry)) {
            notifyStateListeners();
        }
    }

    public void clearEntries() {
        // Does not notify listeners, so clearing neither starts nor stops anything.
        entries.clear();
    }
}
