package com.brirotix.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.FamilyProfile

private val avatarColors = listOf(
    Color(0xFF65D5DD),
    Color(0xFFFFD177),
    Color(0xFF8FE0AE),
    Color(0xFFC5A2FF),
    Color(0xFFFFAC8C),
    Color(0xFF89B8FF)
)

/**
 * Draws the profile's avatar drawable at a fixed 64dp size, labelled with the profile name for
 * screen readers.
 */
@Composable
fun ProfileAvatar(
    profile: FamilyProfile,
    modifier: Modifier = Modifier,
) {
    // Clip comes after size, so the 14dp corners round the 64dp box.
    Image(
        painter = painterResource(profileAvatarResource(profile.avatar)),
        contentDescription = profile.name,
        modifier = modifier
            .size(64.dp)
            .clip(RoundedCornerShape(14.dp)),
    )
}
