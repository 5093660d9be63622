/*
 * Declares one close operation that can fail with NPException.
 */
package com.melveren.npcommon;

public interface ICloseable
{
    void close() throws NPException;
}
