/*
 * Declares an empty Constants class with no fields or methods.
 */
package com.pelvaro.work.MAM;

public class Constants {
}
