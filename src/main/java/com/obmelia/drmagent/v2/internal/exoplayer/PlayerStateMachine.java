/*
 * Guards the player's lifecycle. transition accepts a requested state only if the current state is
 * in that state's list of allowed predecessors; otherwise it logs and throws INVALID_STATE.
 * Entering BUFFERING or SEEKING from PLAYING, PREPARED, PAUSED or PREPARING, or entering BUFFERING
 * from SEEKING, saves the previous state on a stack. Requesting LAST_PUSHED_STATE pops that state
 * and returns to it. For example, PLAYING → SEEKING → BUFFERING leaves PLAYING and then SEEKING on
 * the stack, so two LAST_PUSHED_STATE requests go back to SEEKING and then to PLAYING.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.AgentUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public final class PlayerStateMachine {

    public static enum PlayerState {
        /**
         * Pseudo-state meaning "return to the state on top of the stack"; the machine never holds
         * it.
         */
        LAST_PUSHED_STATE,
        /**
         * Used only inside predecessor lists to mean any current state; requesting it throws.
         */
        WILDCARD,
        /**
         * Initial state. It can be left only for IDLE, ERROR or RELEASING, and it is never
         * re-entered because requesting NONE throws.
         */
        NONE,
        PLAYING,
        PREPARING,
        PREPARED,
        INITIALIZED,
        IDLE,
        STOPPED,
        PAUSED,
        SEEKING,
        BUFFERING,
        COMPLETE,
        END,
        ERROR,
        RELEASING,
    }

    /**
     * Saved states to return to, filled by the push step at the end of transition and drained by
     * LAST_PUSHED_STATE requests.
     */
    private Stack<PlayerState> stateStack = new Stack<PlayerState>();
    private PlayerState state = PlayerState.NONE;

    public final synchronized void transition(PlayerState playerState) {
        List<PlayerState> preStates;

        if(playerState == PlayerState.LAST_PUSHED_STATE) {
            // Return to the state saved when buffering or seeking began
            if(stateStack.isEmpty()) {
                // Requesting a return with nothing saved is an INVALID_STATE error.
                throw new DRMAgentException("No pushed state available", DRMError.INVALID_STATE);
            }
            final PlayerState pushedState = stateStack.pop();
            // The list chosen here is checked against the popped state itself, not the current
            // one. Every state the push step can store (SEEKING, PLAYING, PREPARED, PAUSED,
            // PREPARING) is in its own list, so those returns are accepted whatever state the
            // machine is in.
            switch (pushedState) {
                case ERROR:
                case RELEASING:
                    preStates = Arrays.asList(PlayerState.END);
                    break;
                case INITIALIZED:
                    preStates = Arrays.asList(PlayerState.PREPARING, PlayerState.PREPARED);
                    break;
                case IDLE:
                    preStates = Arrays.asList(PlayerState.INITIALIZED);
                    break;
                case PREPARING:
                    preStates = Arrays.asList(PlayerState.PREPARED, PlayerState.PREPARING);
                    break;
                case PREPARED:
                    preStates = Arrays.asList(PlayerState.PLAYING, PlayerState.SEEKING,
                            PlayerState.STOPPED, PlayerState.BUFFERING, PlayerState.PREPARED);
                    break;
                case SEEKING:
                    preStates = Arrays.asList(PlayerState.PLAYING, PlayerState.PAUSED,
                            PlayerState.COMPLETE, PlayerState.PREPARED, PlayerState.SEEKING);
                    break;
                case BUFFERING:
                    preStates = Arrays.asList(PlayerState.SEEKING, PlayerState.PREPARING,
                            PlayerState.PLAYING, PlayerState.PREPARED);
                    break;
                case PLAYING:
                    preStates = Arrays.asList(PlayerState.PLAYING, PlayerState.SEEKING,
                            PlayerState.STOPPED, PlayerState.COMPLETE);
                    break;
                case PAUSED:
                    preStates = Arrays.asList(PlayerState.PAUSED, PlayerState.STOPPED,
                            PlayerState.PLAYING, PlayerState.SEEKING, PlayerState.BUFFERING);
                    break;
                case COMPLETE:
                    preStates = Arrays.asList(PlayerState.STOPPED, PlayerState.PLAYING);
                    break;
                case STOPPED:
                    preStates = Arrays.asList(PlayerState.PREPARING, PlayerState.PREPARED,
                            PlayerState.STOPPED);
                    break;
                default:
                    throw new DRMAgentException(
                            "Unknown playerstate: " + pushedState, DRMError.INVALID_STATE);
            }
            boolean allowed = false;
            for(PlayerState ps : preStates) {
                if(pushedState == ps) {
                    allowed = true;
                    break;
                }
            }

            if(allowed) {
                playerState = pushedState;
            } else {
                AgentUtils.logError("ExoplayerStateMachine", "Invalid state transition " + pushedState +
                        " -> " + pushedState);
                throw new DRMAgentException("Invalid state transition " + pushedState +
                        " -> " + pushedState, DRMError.INVALID_STATE);
            }
        } else {
            // preStates: the states from which the requested state may be entered
            switch (playerState) {
                case RELEASING:
                case ERROR:
                    // self-transitions allowed
                    // allow transition from any state to these states
                    preStates = Arrays.asList(PlayerState.WILDCARD);
                    break;
                case COMPLETE:
                    preStates = Arrays.asList(PlayerState.STOPPED, PlayerState.PLAYING);
                    break;
                case END:
                    // END can follow only RELEASING.
                    preStates = Arrays.asList(PlayerState.RELEASING);
                    break;
                case IDLE:
                    // IDLE can follow only NONE, and INITIALIZED can follow only IDLE, so a fresh
                    // machine must go NONE → IDLE → INITIALIZED before preparing.
                    preStates = Arrays.asList(PlayerState.NONE);
                    break;
                case INITIALIZED:
                    preStates = Arrays.asList(PlayerState.IDLE);
                    break;
                case PREPARING:
                    preStates = Arrays.asList(PlayerState.INITIALIZED);
                    break;
                case PREPARED:
                    preStates = Arrays
                            .asList(PlayerState.INITIALIZED, PlayerState.PREPARING,
                                    PlayerState.SEEKING);
                    break;
                case STOPPED:
                    preStates = Arrays.asList(PlayerState.PREPARING, PlayerState.PREPARED,
                            PlayerState.STOPPED, PlayerState.PLAYING, PlayerState.PAUSED,
                            PlayerState.BUFFERING, PlayerState.SEEKING);
                    break;
                case PLAYING:
                    preStates = Arrays.asList(PlayerState.PLAYING, PlayerState.PREPARED,
                            PlayerState.SEEKING, PlayerState.STOPPED, PlayerState.PAUSED);
                    break;
                case PAUSED:
                    preStates = Arrays.asList(PlayerState.PAUSED, PlayerState.STOPPED,
                            PlayerState.PLAYING, PlayerState.SEEKING);
                    break;
                case SEEKING:
                    preStates = Arrays.asList(PlayerState.PLAYING, PlayerState.PREPARED,
                            PlayerState.PAUSED, PlayerState.COMPLETE);
                    break;
                case BUFFERING:
                    // BUFFERING is not its own predecessor, so a second BUFFERING request while
                    // buffering throws.
                    preStates = Arrays.asList(PlayerState.PREPARING, PlayerState.PLAYING,
                            PlayerState.SEEKING, PlayerState.PREPARED, PlayerState.PAUSED);
                    break;
                // NONE and WILDCARD land here, so neither can be requested.
                default:
                    throw new DRMAgentException("Unknown playerstate: " + playerState,
                            DRMError.INVALID_STATE);
            }

            // A list holding only WILDCARD skips the predecessor check; this is how ERROR and
            // RELEASING are entered from anywhere, themselves included.
            if (preStates.size() == 1 && preStates.contains(PlayerState.WILDCARD)) {
                // entered from any state
            } else {
                boolean found = false;
                for (PlayerState st : preStates) {
                    if (state == st) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    AgentUtils.logError("ExoplayerStateMachine", "Invalid state transition " + state +
                            " -> " + playerState);
                    throw new DRMAgentException("Invalid state transition " + state + " -> " +
                            playerState, DRMError.INVALID_STATE);
                }
            }
        }
        // Remember the current state when entering buffering or seeking
        PlayerState lastState = state;
        boolean pushState = false;
        // From SEEKING, only a move to BUFFERING saves the state. From PLAYING, PREPARED, PAUSED
        // or PREPARING, a move to BUFFERING or SEEKING saves it. Leaving BUFFERING never saves, so
        // returning from BUFFERING adds nothing to the stack.
        switch(lastState) {
            case BUFFERING:
                break;
            case SEEKING:
                switch(playerState) {
                    case BUFFERING:
                        pushState = true;
                        break;
                    default:
                }
                break;
            case PLAYING:
            case PREPARED:
            case PAUSED:
            case PREPARING:
                switch(playerState) {
                    case BUFFERING:
                    case SEEKING:
                        pushState = true;
                        break;
                    default:
                }
                break;
            default:
        }
        if(pushState) {
            AgentUtils.logDebug("ExoplayerStateMachine", "State %s pushes state %s", playerState, state);
            stateStack.push(state);
        }
        AgentUtils.logDebug("ExoplayerStateMachine", "State transition: %s -> %s", state, playerState);
        // Assigned last, so a rejected request leaves state unchanged; in the pop branch, however,
        // the stack entry has already been removed by then.
        state = playerState;
    }

    /**
     * Returns the last accepted state, or NONE before any transition.
     */
    public final PlayerState getState() {
        return state;
    }
}
