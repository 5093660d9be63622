package com.pelvaro.work.authmanager.storefront;

/**
 * Explicit Auth Stuff
 */
class ExplicitConstants {

    /// Name of Explicit Forms based authentication in the store front protocol
    public static final String EXPLICIT_FORMS  = "ExplicitForms";

}
