/*
 * Keeps weak per-view reference counts and picks which attached non-activity root should be
 * treated as the current dialog window.
 */
package com.brirotix.player

import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class MobileKeyWindows {
    private val roots = WeakHashMap<View, Int>()
    private var activity = WeakReference<View?>(null)

    var activityRoot: View?
        get() = activity.get()
        set(value) { activity = WeakReference(value) }

    fun retain(root: View) { roots[root] = (roots[root] ?: 0) + 1 }
    fun release(root: View) {
        // Releasing a root that was never retained gives 0 - 1 + 1 = 0, so it is simply removed.
        val count = (roots[root] ?: 1) - 1
        if (count <= 0) roots.remove(root) else roots[root] = count
    }
    fun dialogRoot(): View? {
        val active = activityRoot
        val dialogs = roots.keys.filter { it !== active && it.isAttachedToWindow }
        dialogs.lastOrNull { it.hasWindowFocus() }?.let { return it }
        // If no dialog has focus, this returns null while the activity holds focus, and otherwise
        // the last attached dialog in map iteration order.
        return if (active?.hasWindowFocus() == true) null else dialogs.lastOrNull()
    }
}
