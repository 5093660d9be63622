/*
 * Declares a public class with no fields or methods.
 */
package com.tellelin.avenger.compatibility;

public class Jellybean {
}
