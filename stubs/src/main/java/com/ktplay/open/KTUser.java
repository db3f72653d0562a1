/** Stand-in for the KTPlay community SDK's user profile: player id, nickname, avatar url and gender. */
package com.ktplay.open;

public class KTUser {
    private final String userId;
    String nickname;
    String avatarUrl;
    int gender;

    KTUser(String userId) { this.userId = userId; }
    public String getUserId() { return userId; }
    public String getNickname() { return nickname; }

    /** Null when the user has no avatar. */
    public String getAvatarUrl() { return avatarUrl; }
    public int getGender() { return gender; }
}
