package com.brirotix.player

import com.brirotix.player.domain.ConnectionConfig

/**
 * Loads the connection config for this id from the remote repository.
 */
private suspend fun DemoViewModel.connectionConfigStep(id: String): ConnectionConfig =
    repo.remote.config(id)
