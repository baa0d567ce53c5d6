/*
 * Selects between an hourly limit and a daily limit.
 */
package com.brirotix.player.domain

enum class KidsLimitMode {
    HOURS,
    DAILY,
}
