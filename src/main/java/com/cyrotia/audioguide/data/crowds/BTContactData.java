package com.cyrotia.audioguide.data.crowds;

/**
 * One Bluetooth contact: the other device's key (data1), when it was seen and its state (data2, e.g.
 * "sent" once reported to the server). Stored as JSON in PushHistoryDB's bt_contact table.
 */
public class BTContactData {

    private String time;
    private String data1;
    private String data2;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getData1() {
        return data1;
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }
}
