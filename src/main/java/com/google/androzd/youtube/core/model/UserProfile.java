/*
 * The signed-in user's username and age, as GDataJson.profile reads them from the profile entry;
 * both are fixed once built.
 */
package com.google.androzd.youtube.core.model;

/**
 * The signed-in user's profile.
 */
public final class UserProfile {
    public final String username;
    public final int age;

    public UserProfile(String username, int age) {
        this.username = username;
        this.age = age;
    }
}
