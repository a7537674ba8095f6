/*
 * Holds three independent boolean flags, ready, locked and active, with plain getters and setters;
 * all start false and nothing here ties one flag to another.
 */
package com.welvetec.opendoor.v4;

public final class DeviceFlags {
    private boolean ready;
    private boolean locked;
    private boolean active;

    public final boolean getReady() {
        return ready;
    }
    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final boolean getLocked() {
        return locked;
    }
    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final boolean getActive() {
        return active;
    }
    public final void setActive(boolean active) {
        this.active = active;
    }
}
