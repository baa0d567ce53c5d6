package com.brirotix.player

import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

private suspend fun DemoViewModel.retryDelayNotice(playbackToken: Long, info: LoadErrorHandlingPolicy.LoadErrorInfo) {
    // Nothing changes unless retryNotice.error reports this token, task and count as new.
    if (!retryNotice.error(
            playbackToken,
            info.loadEventInfo.loadTaskId,
            info.errorCount
        )
    ) return
    // pendingRetry is always updated, even when retryNumber is held back.
    pendingRetry = retryNotice.count
    // Surface the retry count only once playback has been running for a while.
    if (System.currentTimeMillis() - playbackStartedAt >= 5_000L) {
        retryNumber = pendingRetry
    }
}
