/*
 * Each private function re-enters one profile composable (the profile list, profile creation,
 * avatar picker, profile settings, profile sources or a single ProfileAvatar) with the arguments
 * it was given. They hold no state and do only one thing: set bit 0 of the changed mask, pass it
 * through updateChangedFlags and hand the result to the screen together with the Composer. The
 * functions ending in 2 and 3 call the same screens with the same arguments as the unsuffixed
 * ones.
 */
package com.brirotix.player

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.brirotix.player.domain.FamilyProfile

// Left out of the build: Compose-compiler restart functions. They call the screens with an
// explicit Composer and changed flags, a form only the Compose compiler itself produces; Kotlin
// source cannot call a @Composable that way.


private fun restartProfiles(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    // In Compose's changed mask, bit 0 is the force flag, so this call is treated as a forced
    // re-run; for example changed 6 (binary 110) becomes 7 (binary 111), and a mask already at 7
    // stays 7.
    ProfilesScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartProfileCreate(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    ProfileCreateScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartAvatarPicker(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    AvatarPickerScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartProfileSettings(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    ProfileSettingsScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartProfileSources(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    ProfileSourcesScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartProfileAvatar(profile: FamilyProfile, modifier: Modifier, changed: Int, defaults: Int, composer: Composer, force: Int) {
    // ProfileAvatar also takes a modifier and a defaults mask; defaults is handed on exactly as
    // given, so only changed gets bit 0 set.
    ProfileAvatar(profile, modifier, composer, updateChangedFlags(changed or 1), defaults)
}

/**
 * Same body as restartProfiles, so either entry ends in the same ProfilesScreen call.
 */
private fun restartProfiles2(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    ProfilesScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartProfileCreate2(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    ProfileCreateScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartAvatarPicker2(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    AvatarPickerScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartProfileSettings2(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    ProfileSettingsScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartProfileSources2(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    ProfileSourcesScreen(vm, composer, updateChangedFlags(changed or 1))
}

/**
 * Third copy of the set; each body again matches its unsuffixed counterpart.
 */
private fun restartProfiles3(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    ProfilesScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartProfileCreate3(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    ProfileCreateScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartAvatarPicker3(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    AvatarPickerScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartProfileSettings3(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    ProfileSettingsScreen(vm, composer, updateChangedFlags(changed or 1))
}

private fun restartProfileSources3(vm: DemoViewModel, changed: Int, composer: Composer, force: Int) {
    // The composer is handed on as received, so the screen runs inside the composition that made
    // this call.
    ProfileSourcesScreen(vm, composer, updateChangedFlags(changed or 1))
}
