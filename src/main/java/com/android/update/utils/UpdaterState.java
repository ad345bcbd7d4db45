/*
 * Holds the updater's state as one of six int codes in an AtomicInteger and checks every change
 * against a fixed table of allowed next states. set throws InvalidTransitionException when the
 * table forbids a move, and getStateText turns a code into a name for log messages.
 */
package com.android.update.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The updater's own state machine over the engine: which state follows which.
 */
public class UpdaterState {

    public static final int IDLE = 0;
    public static final int ERROR = 1;
    public static final int RUNNING = 2;
    public static final int PAUSED = 3;
    public static final int SLOT_SWITCH_REQUIRED = 4;
    public static final int REBOOT_REQUIRED = 5;

    /**
     * The order must match the constant values, because getStateText indexes this array by the
     * state code.
     */
    private static final String[] STATE_NAMES = {
            "IDLE", "ERROR", "RUNNING", "PAUSED", "SLOT_SWITCH_REQUIRED", "REBOOT_REQUIRED"};

    /**
     * Filled once in the static block, with one entry for each of the six states.
     */
    private static final Map<Integer, Set<Integer>> TRANSITIONS = new HashMap<>();

    static {
        TRANSITIONS.put(IDLE, states(RUNNING));
        // ERROR and REBOOT_REQUIRED can only go to IDLE, so a new run from either one must pass
        // through IDLE first.
        TRANSITIONS.put(ERROR, states(IDLE));
        // RUNNING is the hub: every outcome of an engine run is reached from here.
        TRANSITIONS.put(RUNNING, states(IDLE, ERROR, PAUSED, SLOT_SWITCH_REQUIRED, REBOOT_REQUIRED));
        TRANSITIONS.put(PAUSED, states(RUNNING, IDLE, ERROR));
        TRANSITIONS.put(SLOT_SWITCH_REQUIRED, states(RUNNING, IDLE, ERROR));
        TRANSITIONS.put(REBOOT_REQUIRED, states(IDLE));
    }

    private static Set<Integer> states(Integer... states) {
        return new HashSet<>(Arrays.asList(states));
    }

    private final AtomicInteger mState;

    public UpdaterState(int state) {
        mState = new AtomicInteger(state);
    }

    public int get() {
        return mState.get();
    }

    /**
     * Moves to newState; staying in the same state is allowed and changes nothing.
     */
    public void set(int newState) throws InvalidTransitionException {
        int oldState = mState.get();
        // Staying in the same state skips the table. Example: from REBOOT_REQUIRED, set(RUNNING)
        // throws, while set(IDLE) passes.
        if (oldState != newState && !TRANSITIONS.get(oldState).contains(newState)) {
            throw new InvalidTransitionException(
                    "Can't transition from " + getStateText(oldState) + " to " + getStateText(newState));
        }
        mState.set(newState);
    }

    public static String getStateText(int state) {
        // A code outside 0 to 5 is shown as, for example, "UNKNOWN/7".
        return state >= 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : "UNKNOWN/" + state;
    }

    /**
     * Thrown on a transition that the state machine does not allow.
     */
    public static class InvalidTransitionException extends Exception {
        public InvalidTransitionException(String msg) {
            super(msg);
        }
    }
}
