/*
 * Day modes: WINDOWS and COMBINED use windows, DAILY and COMBINED use quotas.
 */
package com.brirotix.player.domain

enum class KidsDayMode {
    WINDOWS,
    DAILY,
    COMBINED,
    FREE,
}
