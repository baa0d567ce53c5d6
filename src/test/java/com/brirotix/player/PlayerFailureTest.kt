/*
 * Copies the provider data into target/provider-without-movies, changing the movie's file name to
 * missing.mp4, and imports that copy. It checks that the failed movie offers Retry, Back and
 * another installed player. Switching to the integrated alternative engine must also end in an
 * error saying that engine could not display the movie.
 */
package com.brirotix.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerFailureTest {
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun failedMovieOffersRetryBackTheAlternativeEngineAndAnotherPlayer() {
        // The provider has lost the movies' media file.
        val data = File("target/provider-without-movies").apply { mkdirs() }
        // overwrite lets reruns reuse the same directory without failing on existing files.
        File("stubs/provider-data/media").copyRecursively(File(data, "media"), overwrite = true)
        // Only the quoted "sample.mp4" in provider.json is replaced, so the entry names
        // missing.mp4, a file the test never writes.
        File(data, "provider.json").writeText(File("stubs/provider-data/provider.json").readText().replace("\"sample.mp4\"", "\"missing.mp4\""))
        val vm = rule.importDemoSource(data.path)
        rule.tapExactly("Movies")
        rule.tapExactly("La Montaña Azul")
        rule.waitLonger { vm.playbackError != null }
        listOf("Retry", "Back", "Open another installed player").forEach { rule.waitForText(it) }
        rule.tap("Use integrated alternative engine")
        rule.waitLonger { vm.alternative.active && vm.playbackError.orEmpty().startsWith("The alternative engine could not display") }
    }
}
