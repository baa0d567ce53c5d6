/*
 * Function object that turns a sort key into its label through the view model.
 */
package com.brirotix.player

private class SortLabelRef(private val vm: DemoViewModel) : (String) -> String {
    override fun invoke(sort: String): String = vm.sortLabel(sort)
}
