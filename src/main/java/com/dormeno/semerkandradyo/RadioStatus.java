package com.dormeno.semerkandradyo;

/**
 * Posted on EventBus. The sticky copy is what MainActivity reads as the current playback state.
 */
public class RadioStatus {

    private boolean isPlaying = false;

    public RadioStatus(boolean status) {
        this.isPlaying = status;
    }

    public boolean isPlaying() {
        return isPlaying;
    }
}
