/*
 * Three outcomes of a connection attempt that a caller can report.
 */
package com.garmevik.uAccess;

public enum ConnectionResult
{
    Cancelled,
    Connected,
    UnableToConnect
}
