/*
 * Three constants, KEEP, USE and COPY, carrying no fields or behaviour.
 */
package com.brirotix.player

enum class BackupConflict { KEEP, USE, COPY }
