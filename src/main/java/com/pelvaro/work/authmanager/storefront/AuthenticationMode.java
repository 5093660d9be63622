/*
 * Authentication modes; the controller picks Explicit, AGSSO or Unknown from the listed protocols.
 */
package com.pelvaro.work.authmanager.storefront;

enum AuthenticationMode {
    Auto,
    Explicit,
    AGSSO,
    Unknown
}
