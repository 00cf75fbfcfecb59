/*
 * Groups one location with an array of devices and an array of triggers; it has no behaviour of
 * its own.
 */
package com.sylemex.everoulibrary.model;

public class Region {
    public Location location;
    public Device[] devices;
    public Trigger[] triggers;
}
