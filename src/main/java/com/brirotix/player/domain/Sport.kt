package com.brirotix.player.domain

/** Sport category of a [SportEvent]. */
enum class Sport { FOOTBALL, BASKETBALL, TENNIS, MOTOR, BASEBALL, COMBAT, OTHER }
