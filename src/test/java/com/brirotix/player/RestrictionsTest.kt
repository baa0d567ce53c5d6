package com.brirotix.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.brirotix.player.domain.FamilyProfile
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestrictionsTest {
    // A fresh runtime per test: the last test's one would skip the intro and hold its data.
    init { newAppProcess() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[DemoViewModel::class.java]

    @Test
    fun hiddenAndAllowedContentShapesTheKidsProfile() {
        rule.importDemoSource()
        vm.repo.family.save(FamilyProfile("leo", "Leo", true, avatar = 2, allowedSources = emptySet(), entryPinEnabled = false))
        // Leo gets the source; its content review leads to the categories.
        rule.tap("Profiles"); rule.tap("Leo")
        rule.tapInList("Allowed sources"); rule.tap("○ Demo")
        rule.waitForText("Review the new source's content"); rule.tap("Review categories")
        // Kids categories come preselected: Infantil is visible, Noticias is not.
        rule.waitForText("☑ Infantil"); rule.tap("☐ Noticias"); rule.tap("☑ Infantil")
        rule.hold(rule.onNodeWithTag("block-category-Noticias"))
        rule.waitForText("Canal Sin Guía"); rule.tap("☑ Canal Sin Guía")
        rule.onNodeWithTag("restriction-title-back").performSemanticsAction(SemanticsActions.OnClick)
        // Leo's own browsing, entered from who's watching.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.waitForText("Who's watching?"); rule.tap("Leo")
        rule.waitUntil(10_000) { vm.profile.id == "leo" && !vm.libraryLoading && vm.catalog.isNotEmpty() }
        assertEquals(setOf("Canal Noticias 24", "Deporte Extra"), vm.catalog.map { it.item.title }.toSet())
        assertEquals(setOf(vm.repo.sources.single().id), vm.profile.allowedSources)
    }
}
