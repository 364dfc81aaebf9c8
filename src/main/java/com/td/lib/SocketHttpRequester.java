/*
 * Declares an empty class with no fields or methods.
 */
package com.td.lib;

public class SocketHttpRequester {
}
