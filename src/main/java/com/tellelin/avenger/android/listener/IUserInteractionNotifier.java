package com.tellelin.avenger.android.listener;

/**
 * this will be used to notify the caller if the user has taken any action in
 * the UI
 */
public interface IUserInteractionNotifier {
    /**
     * Carries no detail of the action taken; implementations only learn that something happened.
     */
    void onUserInteraction();
}
