package com.ixreno.chargie.activities.HardwareLimiter

/**
 * Constants used by the hardware limiter.
 */
object ActivityHardwareLimiterConstants {

    /**
     * Broadcast action sent when an AT command response has been received
     */
    const val AT_RESPONSE_RECEIVED =
        "com.ixreno.chargie.AT_RESPONSE_RECEIVED"

    /**
     * The info from the response from the BLE device
     */
    const val EXTRA_RESPONSE_PAYLOAD =
        "EXTRA_RESPONSE_PAYLOAD"

    /**
     * The prefix of the AT command associated with this response
     */
    const val EXTRA_COMMAND_PREFIX =
        "EXTRA_COMMAND_PREFIX"
}
