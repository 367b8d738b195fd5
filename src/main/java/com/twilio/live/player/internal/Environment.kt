/*
 * Maps each environment constant to the base host URL that its host property exposes.
 */
package com.twilio.live.player.internal

enum class Environment(val host: String) {
    /**
     * Development environment
     */
    DEV("https://media.dev.example"),

    /**
     * Staging environment
     */
    STAGE("https://media.stage.example"),

    /**
     * Production environment
     */
    PROD("https://media.example")
}
