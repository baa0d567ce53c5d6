package com.brirotix.player

/**
 * This is not a suspend function, so disable() runs on the caller's thread.
 */
fun DemoViewModel.disableTmdb() {
    repo.remote.tmdb.disable()
}
