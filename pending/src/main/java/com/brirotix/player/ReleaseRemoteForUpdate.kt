package com.brirotix.player

private suspend fun ReleaseRemoteForUpdate(owner: DemoViewModel) {
    // Calls releaseForUpdate on the caller's dispatcher; no context switch here.
    owner.repo.remote.releaseForUpdate()
}
