package com.brirotix.player

private suspend fun ClearLibraryMemory(owner: DemoViewModel) {
    // Clears library memory through runtime.libraries without switching dispatcher here.
    owner.runtime.libraries.clearMemory()
}
