package com.pelvaro.work.authmanager.storefront;

/**
 * States the explicit auth component can be in
 */
public enum ExplicitState
    {
        /// This the initial state
        UnInitialised,
        /// We have received a logon token
        TokenReceived,
        /// We have received a Generic Forms response
        FormReceived
    };
