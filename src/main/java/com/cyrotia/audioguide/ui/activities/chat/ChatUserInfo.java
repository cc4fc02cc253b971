/*
 * Mutable profile record for one chat user, exposed through public fields and through accessors
 * for some of them; equality is decided by id alone.
 */
package com.cyrotia.audioguide.ui.activities.chat;

public final class ChatUserInfo {
  public String name;
  public String id;

  public String getPhoto() {
    return photo;
  }

  public void setPhoto(String photo) {
    this.photo = photo;
  }

  public String photo;
  public String token;
  public String url;
  public String avatarUrl;
  public String description;
  public String label;
  public String enabledFlag;

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public Long timestamp;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public void setAvatarUrl(String avatarUrl) {
    this.avatarUrl = avatarUrl;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public boolean equals(Object o) {
    // Equal only to another ChatUserInfo with the same id. getId() on this object throws
    // NullPointerException when this id is null, while a null id on the other object just gives
    // false.
    return (o instanceof ChatUserInfo) && getId().equals(((ChatUserInfo) o).id);
  }

  public ChatUserInfo() {
  }

  public void markEnabled() {
    // Stores the string "true"; enabledFlag stays null until this is called.
    this.enabledFlag = "true";
  }

}
