/*
 * Shared identity for model objects: an integer id and a name.
 */
package com.melveren.npcommon.om;

public interface Resource {
    int getId();

    String getName();
}
