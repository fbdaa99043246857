/*
 * Holds the signed-in passenger's id, as UserAccountManager reads it.
 */
package com.dorsavia.passenger.model;

/**
 * The signed-in passenger.
 */
public class UserAccount {

    private final String userId;

    public UserAccount(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
