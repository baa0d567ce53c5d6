package com.brirotix.player

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.FamilyProfile

// Draws the first-run welcome, the profile-opening spinner and the profile picker.
@Composable
fun ProfilesScreen(vm: DemoViewModel) {
    // Read so the screen recomposes when the profile list changes.
    vm.profileRevision
    // Read once when this screen enters composition. Later changes to stored state do not hide the
    // welcome; only the button below clears it.
    val welcome = remember { mutableStateOf(BackupData.firstInstall(vm.getApplication<Application>())) }
    if (welcome.value) {
        val context = LocalContext.current
        Column(Modifier.fillMaxSize().padding(80.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Brand(large = true)
            Txt(vm.tr("Bienvenido", "Welcome"), 30, center = true)
            Action(vm, "welcome-new", vm.tr("Configurar como nuevo dispositivo", "Set up as new device"), Modifier.width(600.dp), primary = true) {
                // Saved before hiding the welcome, because the in-memory flag lasts only while
                // this screen stays composed. apply() writes asynchronously.
                context.getSharedPreferences("backup_state_v1", Context.MODE_PRIVATE)
                    .edit().putBoolean("onboarded", true).apply()
                welcome.value = false
            }
            Action(vm, "welcome-restore", vm.tr("Restaurar respaldo existente", "Restore existing backup"), Modifier.width(600.dp)) {
                // The welcome stays visible here, since this path never clears the flag.
                context.startActivity(Intent(context, BackupActivity::class.java).putExtra("first-install", true))
            }
        }
        // Nothing else is drawn while the welcome is up.
        return
    }
    // The spinner replaces the picker while a profile is opening.
    if (vm.profileEntering) {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Brand(large = true)
            Spacer(Modifier.height(28.dp))
            CircularProgressIndicator(color = Accent)
            Spacer(Modifier.height(20.dp))
            Txt(vm.tr("Abriendo tu perfil…", "Opening your profile…"), 24, center = true)
        }
        return
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Brand(large = true)
        Spacer(Modifier.height(20.dp))
        Txt(vm.tr("¿Quién va a ver?", "Who's watching?"), 30, center = true)
        Spacer(Modifier.height(28.dp))
        LazyRow(
            contentPadding = PaddingValues(20.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // The snapshot gives every item the same list. Keying by id keeps focus with a profile
            // when the list changes, and ids must be unique or LazyRow throws.
            val profiles = vm.repo.family.profiles.toList()
            itemsIndexed(profiles, key = { _, p: FamilyProfile -> p.id }) { _, profile ->
                profileItem(profiles, vm, profile)
            }
        }
        Txt(vm.tr("Flechas para elegir · OK para entrar", "Arrows to choose · OK to enter"), 15, Muted)
        // Blank status adds no spacing, and long messages are cut at three lines.
        if (vm.status.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Txt(vm.status, 16, color = Accent, modifier = Modifier.widthIn(max = 850.dp), maxLines = 3)
        }
    }
}
