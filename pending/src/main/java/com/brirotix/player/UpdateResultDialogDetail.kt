package com.brirotix.player

private class UpdateResultDialogDetail(
    private val index: Int,
    private val groups: List<Map.Entry<String, List<String>>>,
    private val vm: DemoViewModel,
) : () -> Unit {
    override fun invoke() {
            // With no detail for this index, the notice stays unchanged.
            val detail = updateResultDialogDetail(groups, index) ?: return
            vm.notice = Notice(detail.first, detail.second)
        }
}
