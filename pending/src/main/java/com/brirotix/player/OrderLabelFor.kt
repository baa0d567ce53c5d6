package com.brirotix.player

/** Caption for the sort order of a category, used by the options menu. */
internal fun orderLabelFor(vm: DemoViewModel): (String) -> String =
    { category -> category.orderLabel(vm) }
