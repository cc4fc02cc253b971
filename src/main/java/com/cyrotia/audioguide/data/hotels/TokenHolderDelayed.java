/*
 * A read-only reply of the delayed login or register call. It holds the session token, the user
 * id, the user's names, company, profile name, email and snUser value.
 */
package com.cyrotia.audioguide.data.hotels;

/**
 * Reply of the delayed login / register calls: token, user id and the profile of the user.
 */
public class TokenHolderDelayed {
    /**
     * With getters only, these values cannot be changed from outside once filled. Any value never
     * set reads as null, unlike HotelInfoPreferences, where unset values read as "".
     */
    private String token;
    private String userId;
    private String firstName;
    private String lastName;
    private String companyName;
    private String profileName;
    private String email;
    private String snUser;

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getEmail() {
        return email;
    }

    public String getSnUser() {
        return snUser;
    }
}
