package com.cyrotia.audioguide.data.transport;

/**
 * Public transport answer as the screens use it: one plan, or none when no route was found.
 */
public class TransportGraph {
    public Plan plan;

    public TransportGraph(Plan plan) {
        this.plan = plan;
    }

    public Plan getPlan() {
        return plan;
    }
}
