/*
 * Routes text edits on the source wizard into a multi-field form for admins, and all other edits
 * into a single editor via editText. openInput builds fields from the wizard state and opens one
 * through showFormField, which sets the shared edit request. submitEditor and finishEditForm write
 * values back through each field's apply lambda, clear edit, and move focus via lastFocus and
 * focusNonce. Each step re-checks admin, owner profile, wizard page and completed state, so stale
 * forms are ignored.
 */
package com.brirotix.player

fun DemoViewModel.openInput(
    id: String,
    title: String,
    value: String,
    secret: Boolean,
    numeric: Boolean,
    limit: Int,
    onChange: (String) -> Unit
) {
    if (page == Page.WIZARD && isAdmin && id.startsWith("wizard-")) {
        val fields = mutableListOf(
            EditField(
                "wizard-name",
                tr("Nombre de la lista", "Source name"),
                wizardName,
                limit = 60,
                apply = { wizardName = it }
            ),
            EditField(
                "wizard-server",
                if (wizardType == "Xtream Codes") {
                    tr("Servidor (HTTP o HTTPS)", "Server (HTTP or HTTPS)")
                } else {
                    tr("Enlace M3U", "M3U link")
                },
                wizardServer,
                secret = wizardType != "Xtream Codes",
                limit = 8192,
                apply = { value -> wizardServer = value }
            )
        )
        if (wizardType == "Xtream Codes") {
            fields += EditField(
                "wizard-user",
                tr("Usuario", "Username"),
                wizardUser,
                limit = 256,
                apply = { wizardUser = it }
            )
            fields += EditField(
                "wizard-password",
                tr("Contraseña", "Password"),
                wizardPassword,
                secret = true,
                limit = 512,
                apply = { wizardPassword = it }
            )
        }

        // An id absent from the list, such as wizard-user outside Xtream mode, falls through to
        // the plain editor below.
        val index = fields.indexOfFirst { it.id == id }
        if (index >= 0) {
            val form = EditForm(profile.id, fields, index)
            showFormField(form, index)
            return
        }
    }

    editText(title, value, secret, numeric, limit, onChange)
}

fun DemoViewModel.showFormField(form: EditForm, index: Int) {
    if (!isAdmin || profile.id != form.owner || page != Page.WIZARD || form.completed || index !in form.fields.indices) return
    form.current = index
    val field = form.fields[index]
    edit = EditRequest(
        title = field.title,
        value = form.values[index],
        secret = field.secret,
        numeric = field.numeric,
        limit = field.limit,
        form = form,
        submit = { form.update(index, it) }
    )
}

fun DemoViewModel.finishEditForm(form: EditForm) {
    if (!isAdmin || profile.id != form.owner || page != Page.WIZARD || form.completed) return
    form.completed = true
    form.returnFocus = "wizard-save"
    // Every field's value is applied, not just the current one.
    form.fields.forEachIndexed { fieldIndex, field -> field.apply(form.values[fieldIndex]) }
    edit = null
    lastFocus[Page.WIZARD] = "wizard-save"
    focusNonce++
}

fun DemoViewModel.submitEditor(
    request: EditRequest,
    value: String,
    finish: Boolean = false,
    direction: Int = 1
) {
    // Identity check drops submissions from an editor that has since been replaced.
    if (edit !== request) return
    val editorForm = request.form
    if (editorForm == null) {
        edit = null
        request.returnFocus?.let { lastFocus[page] = it }
        request.submit(value)
        return
    }
    editorForm.update(editorForm.current, value)
    // Example: current 1, direction 1 gives index 2, which is wizard-user under Xtream; otherwise
    // getOrNull yields null and focus goes to wizard-save.
    val nextIndex = editorForm.current + direction
    editorForm.fields[editorForm.current].apply(editorForm.values[editorForm.current])
    editorForm.returnFocus = editorForm.fields.getOrNull(nextIndex)?.id ?: "wizard-save"
    // The form completes after this single submission.
    editorForm.completed = true
    edit = null
    lastFocus[Page.WIZARD] = editorForm.returnFocus!!
    focusNonce++
}
