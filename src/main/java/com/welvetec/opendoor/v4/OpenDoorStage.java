/*
 * Tracks progress as an integer stage from 0 to 3; the reached checks use >=, so stage three also
 * counts as stage two reached.
 */
package com.welvetec.opendoor.v4;

public final class OpenDoorStage {
    private int stage;

    public final void reset() {
        this.stage = 0;
    }
    public final void setStageOne() {
        this.stage = 1;
    }
    public final void setStageTwo() {
        this.stage = 2;
    }
    public final boolean isStageTwoReached() {
        return this.stage >= 2;
    }
    public final void setStageThree() {
        this.stage = 3;
    }
    public final boolean isStageThreeReached() {
        return this.stage >= 3;
    }
}
