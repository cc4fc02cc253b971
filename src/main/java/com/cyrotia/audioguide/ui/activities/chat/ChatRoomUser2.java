/*
 * ChatRoomUser subclass that keeps the hotel id in its own field, overriding the parent's getter
 * and setter.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.cyrotia.model.chat.ChatRoomUser;

public final class ChatRoomUser2 extends ChatRoomUser {

    public String hotelId;

    @Override
    public final String getHotelId() {
        return hotelId;
    }

    @Override
    public final void setHotelId(String hotelId) {
        this.hotelId = hotelId;
    }

}
