package com.stfalcon.chatkit.commons.models;

/**
 * Stand-in for ChatKit's IUser (ChatKit is not served by any Maven registry).
 */
public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
