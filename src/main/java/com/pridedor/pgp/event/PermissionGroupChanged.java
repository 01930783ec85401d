/*
 * Event with no data; TeamEventListener clears the whole permission cache on it.
 */
package com.pridedor.pgp.event;

public class PermissionGroupChanged {
    public PermissionGroupChanged() {
    }
}
