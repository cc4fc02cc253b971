package app.tasks2;

import events.EventBus;

// shared bus on which the tasks post their results
public final class EventBusHolder {
    /**
     * One static instance, created when the class loads and shared by every task that posts a
     * result.
     */
    public static final EventBus bus=new EventBus();
}
