package com.pelvaro.work.authmanager.storefront;

/**
 * Represents the states of the AG authentication protocol
 */
enum AGAuthState {
    Unknown, TokenReceived, ChallengeReceived
}
