package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.KidsDay
import com.brirotix.player.domain.KidsDayMode
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * day uses ISO numbering (1 is Monday, 7 is Sunday), and DayOfWeek.of throws outside that range.
 * The first letter is uppercased because some locales return lowercase names, such as Spanish
 * "lunes".
 */
internal fun kidsDayName(vm: DemoViewModel, day: Int) =
    DayOfWeek.of(day).getDisplayName(TextStyle.FULL, Locale.forLanguageTag(vm.localeTag))
        .replaceFirstChar { it.uppercase() }

/**
 * value counts minutes from midnight, 0 to 1440. 1440 is formatted by hand because
 * LocalTime.of(24, 0) throws. For example, 570 gives 09:30, or 9:30 AM with the "12 h" setting.
 */
internal fun kidsTime(vm: DemoViewModel, value: Int) =
    if (value == 24 * 60) "24:00" else LocalTime.of(value / 60, value % 60)
        .format(DateTimeFormatter.ofPattern(if (vm.setting("hour", "24 h") == "12 h") "h:mm a" else "HH:mm", Locale.forLanguageTag(vm.localeTag)))

/**
 * Keeps everything before the last " · " and swaps the tail for a clock time that follows the
 * 12/24 h setting. Without that separator, the whole text is kept.
 */
internal fun kidsNextTime(vm: DemoViewModel, value: Instant) =
    "${eventTime(vm, value).substringBeforeLast(" · ")} · ${localTime(value, vm.setting("hour", "24 h") == "12 h")}"

internal fun kidsMode(vm: DemoViewModel, mode: KidsDayMode) = vm.tr(when (mode) {
    KidsDayMode.FREE -> "Sin restricciones de tiempo"
    KidsDayMode.WINDOWS -> "Horarios"
    KidsDayMode.DAILY -> "Máximo diario"
    KidsDayMode.COMBINED -> "Combinado"
}, when (mode) {
    KidsDayMode.FREE -> "No time restrictions"
    KidsDayMode.WINDOWS -> "Time windows"
    KidsDayMode.DAILY -> "Daily maximum"
    KidsDayMode.COMBINED -> "Combined"
})

internal fun kidsRuleSummary(vm: DemoViewModel, r: KidsDay) = buildString {
    append(kidsMode(vm, r.mode))
    // minutes becomes milliseconds, so 90 gives 5,400,000.
    if (r.usesQuota) append(" · ${hoursLabel(r.minutes * 60_000L)}")
    if (r.usesWindows) append(" · ${r.windows.size} ${vm.tr("horarios", "time windows")}")
}

@Composable
internal fun NumberChoice(vm: DemoViewModel, id: String, title: String, value: Int, max: Int, initial: Boolean = false, change: (Int) -> Unit) = Column(
    verticalArrangement = Arrangement.spacedBy(5.dp),
    horizontalAlignment = Alignment.Start,
) {
    Txt(title, 14, Muted)
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keying on value keeps the captured step current. Minus stops at 0, plus at max, matching
        // the picker's 0..max list.
        TvBox(vm, "$id-minus", Modifier.size(35.dp, 42.dp), action = remember(change, value) { { change((value - 1).coerceAtLeast(0)) } }, center = true) {
            Icon(Icons.Filled.Remove, title, tint = Text, modifier = Modifier.size(17.dp))
        }
        Action(vm, "$id-value", "%02d".format(value), first = initial, choices = remember(vm, id, title, max, value, change) {
            { vm.choicePicker = ChoiceRequest("$id-value", title, (0..max).map(Int::toString), value.toString(), { "%02d".format(it.toInt()) }, { change(it.toInt()) }, vm.page) }
        })
        TvBox(vm, "$id-plus", Modifier.size(35.dp, 42.dp), action = remember(change, value, max) { { change((value + 1).coerceAtMost(max)) } }, center = true) {
            Icon(Icons.Filled.Add, title, tint = Text, modifier = Modifier.size(17.dp))
        }
    }
}
