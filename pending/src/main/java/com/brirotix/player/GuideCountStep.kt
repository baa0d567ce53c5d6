package com.brirotix.player

import com.brirotix.player.domain.ConnectionConfig

private fun DemoViewModel.guideCountStep(
    config: ConnectionConfig,
    read: Int,
    matched: Int,
) {
    // Shows EPG progress as read and matched programme counts, with Spanish or English text picked
    // by tr.
    busyMessage =
        "${config.name} · EPG: ${count(read)}${
            tr(
                " programas leídos · ",
                " programmes read · ",
            )
        }${count(matched)}${tr(" vinculados", " matched")}"
}
