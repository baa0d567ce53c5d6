package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DemoViewModel.authorizeAdminBlock(
                    action: () -> Unit,
                    value: String
                ) {
                    val ok = withContext(Dispatchers.IO) { verifyAdminPinBlock(value) }
                    // Both a correct PIN and isAdmin are needed before the grant and action().
                    if (ok && isAdmin) { administrativeGranted = true; action() } else status = tr("PIN incorrecto o bloqueado temporalmente.", "Incorrect or temporarily locked PIN.")
                }
