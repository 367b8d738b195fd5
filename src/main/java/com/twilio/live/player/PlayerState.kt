/*
 * Lists the Player's playback states and the moves allowed between them.
 */
package com.twilio.live.player

enum class PlayerState {
    IDLE,
    READY,
    BUFFERING,
    PLAYING,
    ENDED,
    ;

    /**
     * Moving from a state to itself is never allowed. For example, IDLE to PLAYING returns false.
     */
    internal fun isValidTransition(nextState: PlayerState): Boolean =
        when (this) {
            IDLE ->
                nextState == READY ||
                    nextState == ENDED
            READY ->
                nextState == IDLE ||
                    nextState == PLAYING ||
                    nextState == BUFFERING ||
                    nextState == ENDED
            PLAYING ->
                nextState == IDLE ||
                    nextState == BUFFERING ||
                    nextState == ENDED
            BUFFERING ->
                nextState == PLAYING ||
                    nextState == IDLE ||
                    nextState == ENDED
            // ENDED is terminal, so nothing leaves it.
            ENDED -> false
        }
}
