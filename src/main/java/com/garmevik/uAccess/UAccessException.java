/*
 * Checked exception with no fields or constructors beyond those Exception provides.
 */
package com.garmevik.uAccess;

@SuppressWarnings("serial")
public class UAccessException extends Exception {
}
