package com.brirotix.player

/**
 * Suspends until the grouping writer finishes its pending work.
 */
private suspend fun DemoViewModel.groupingFinishStep() {
    runtime.groupingWriter.finishPending()
}
