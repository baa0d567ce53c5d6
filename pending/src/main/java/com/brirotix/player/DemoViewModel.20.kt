package com.brirotix.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileLimits
import com.brirotix.player.domain.ProfileNames
import com.brirotix.player.domain.ProfileRules
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    private var administrativeGranted = false
    private var draftPinHash: Pair<String, String>? = null
    private var draftPinJob: Job? = null
    private var entryPinConsent: String? = null
    private var networkJob: Job? = null
    private val repo = DemoRepository(application.applicationContext)
    private val childReview = ChildContentReview()
    private val lastFocus = mutableMapOf<Page, String>()

    fun profilesSettings() { if (isAdmin) { setManagedProfile(profile.id); navigate(Page.PROFILE_SETTINGS) } }

    fun createProfile(child: Boolean) {
        if (!isAdmin) return
        if (!administrativeGranted) return authorizeAdministrative { createProfile(child) }
        if (!ProfileLimits.canCreate(repo.family.profiles.size)) return setStatus(tr("Puedes tener hasta 6 perfiles, incluyendo Principal.", "You can have up to 6 profiles, including Principal."))
        // A child profile cannot be created until Principal has a PIN; creation resumes after it
        // is set.
        if (child && !repo.family.hasPin("principal")) return setProfilePin("principal") { createProfile(child) }
        val draft = FamilyProfile(UUID.randomUUID().toString(), "", child, avatar = -1, allowedSources = emptySet())
        // Clears state left by an earlier draft and cancels any PIN hashing still running for it.
        childReview.reset(); draftPinJob?.cancel(); draftPinHash = null; profileDraft = draft; setManagedProfile(draft.id)
        lastFocus[Page.PROFILE_CREATE] = "draft-name"; navigate(Page.PROFILE_CREATE)
    }

    fun saveProfileDraft() = saveProfileDraft(approved = null)

    fun hasDraftPin(): Boolean { val id = profileDraft?.id ?: return false; return draftPinHash?.first == id }

    fun setDraftPin(after: () -> Unit = {}) {
        if (!isAdmin || busy) return
        val draft = profileDraft ?: return
        editText("${tr("Crea el PIN de ", "Create PIN for ")}${draft.name}", numeric = true, secret = true, limit = 4) { first ->
            if (!Regex("[0-9]{4}").matches(first)) return@editText setStatus(tr("El PIN debe tener 4 dígitos.", "PIN must have 4 digits."))
            editText(tr("Repite el PIN del perfil", "Repeat profile PIN"), numeric = true, secret = true, limit = 4) { second ->
                if (first != second) return@editText setStatus(tr("Los PIN no coinciden.", "PINs do not match."))
                busy = true; setBusyMessage(tr("Protegiendo el PIN…", "Protecting the PIN…"))
                draftPinJob = viewModelScope.launch {
                    // The hash is stored with the draft id, so hasDraftPin ignores a hash made for
                    // an earlier draft.
                    try { draftPinHash = draft.id to repo.makeFamilyPin(second, background = true); setBusyMessage(null); after() }
                    catch (exception: Exception) { if (exception !is CancellationException) setStatus(message(exception)) }
                    finally { draftPinJob = null; busy = false }
                }
            }
        }
    }

    internal fun saveProfileDraft(approved: FamilyProfile?) {
        if (!isAdmin || busy) return
        val draft = profileDraft ?: return
        // The profile limit applies only to a draft that has not been saved yet; editing an
        // existing profile skips it.
        if (repo.family.get(draft.id) == null && !ProfileLimits.canCreate(repo.family.profiles.size)) {
            return setStatus(tr("Puedes tener hasta 6 perfiles, incluyendo Principal.", "You can have up to 6 profiles, including Principal."))
        }
        if (draft.name.isBlank()) { setStatus(tr("Escribe el nombre del perfil.", "Enter a profile name.")); lastFocus.put(page, "draft-name"); focusNonce++; return }
        if (draft.allowedSources.isNullOrEmpty()) return setStatus(tr("Selecciona al menos una lista para este perfil.", "Select at least one source for this profile."))
        if (!ProfileNames.available(repo.family.profiles, draft.name, draft.id)) { setStatus(tr("Ya existe un perfil con ese nombre. Elige otro.", "A profile already uses that name. Choose another.")); lastFocus.put(page, "draft-name"); focusNonce++; return }
        // A child profile needs a Principal PIN first; once it is set, the save runs again.
        if (draft.child && !repo.family.hasPin("principal")) return setProfilePin("principal") { saveProfileDraft() }
        // Consent is tied to this draft id. The callback checks that the same draft is still open
        // before saving again.
        if (!hasDraftPin() && entryPinConsent != draft.id) return setConfirmation(Confirmation(
            tr("Crear perfil sin PIN de entrada", "Create profile without an entry PIN"),
            tr("Cualquier persona podrá entrar a este perfil. Aceptas la responsabilidad de quién accede a su contenido. Los controles infantiles y el bloqueo de adultos se conservan; el PIN de Principal seguirá protegiendo los cambios administrativos. ¿Crear este perfil sin PIN de entrada?", "Anyone can enter this profile. You accept responsibility for access to its content. Kids controls and adult protection remain in place; Principal PIN still protects administrative changes. Create this profile without an entry PIN?")
        ) { if (isAdmin && profileDraft?.id == draft.id) { entryPinConsent = draft.id; saveProfileDraft(approved) } })
        busy = true
        setBusyMessage(tr("Preparando categorías guardadas…", "Preparing saved categories…"))
        networkJob = viewModelScope.launch { persistProfileDraft(draft, approved) }
    }

    /**
     * A draft stays in memory until it is saved; other profiles are written to the repository at
     * once.
     */
    fun saveManaged(p: FamilyProfile) { if (!isAdmin) return; if (profileDraft?.id == p.id) profileDraft = p else repo.family.save(p); profileRevision++; if (page == Page.RESTRICTIONS) countRestrictions() }
    fun setManagedSetting(id: String, key: String, value: String) { if (isAdmin && editingProfile?.id == id) { if (id == profile.id) setSetting(key, value) else repo.setProfileSetting(id, key, value); profileRevision++ } }
    fun chooseAvatar(index: Int) {
        if (!isAdmin) return
        val p = editingProfile ?: return
        // Clamps to -1..29, so 35 becomes 29 and -5 becomes -1.
        saveManaged(p.copy(avatar = index.coerceIn(-1, 29))); back()
    }

    fun openAvatars() { if (isAdmin) { lastFocus[Page.AVATARS] = "avatar-${editingProfile?.avatar ?: 0}"; navigate(Page.AVATARS) } }
    fun openProfileSources() { if (isAdmin) { lastFocus[Page.PROFILE_SOURCES] = repo.sources.firstOrNull()?.let { "profile-list-${it.id}" } ?: "profile-sources-done"; navigate(Page.PROFILE_SOURCES) } }

    private val pendingChildGroups = linkedSetOf<String>()

    suspend fun prepareChildSource(id: String, source: String): List<Entry> {
        val profile = editingProfile?.takeIf { it.id == id && it.child && ProfileRules.sourceAllowed(source, it) } ?: return emptyList()
        val entries = repo.remote.hydrate(source)
        // Skips regeneration only when every media kind already has a group key for this source
        // and none of them is still pending.
        val covered = MediaKind.entries.all { kind -> ProfileRules.groupKey(source, kind).let { it in profile.categoryAccess && pendingChildGroups.contains("$id|$it").not() } }
        if (covered) return entries
        val generated = withContext(Dispatchers.Default) { buildGroupAccess(source, entries) }
        // The profile is looked up again after the suspending work because the edited profile may
        // have changed meanwhile.
        val current = editingProfile?.takeIf { it.id == profile.id && it.child && ProfileRules.sourceAllowed(source, it) } ?: return entries
        if (!isAdmin) return entries
        // Pending placeholders are replaced and dropped from the pending set; keys that already
        // hold real access are left as they are.
        val changedKeys = generated.filterKeys { pendingChildGroups.remove("$id|$it") || it !in current.categoryAccess }
        saveManaged(current.copy(categoryAccess = current.categoryAccess + changedKeys))
        return entries
    }

    fun toggleProfileSource(source: String) {
        if (!isAdmin) return
        val profile = editingProfile?.takeUnless { it.admin } ?: return
        // A null source set means every source is allowed, so the first toggle turns it into the
        // full explicit set before changing it.
        val selected = (profile.allowedSources ?: repo.sources.map { it.id }.toSet()).toMutableSet()
        // Toggles membership: a newly inserted source yields true; an existing one is removed and
        // yields false.
        val added = selected.add(source) || run { selected.remove(source); false }
        val access = profile.categoryAccess.toMutableMap()
        // New child group keys start with no access and are marked pending so that
        // prepareChildSource fills them in rather than treating them as covered.
        if (added && profile.child) MediaKind.entries.forEach { kind -> ProfileRules.groupKey(source, kind).let { if (it !in access) { access[it] = emptySet(); pendingChildGroups += "${profile.id}|$it" } } }
        if (profile.child) {
            childReview.sourcesChanged(profile)
            val updated = profile.copy(allowedSources = selected, categoryAccess = access)
            saveManaged(updated)
            if (added) {
                // The added-source review runs only for profiles that have already been saved, not
                // for drafts.
                if (profileDraft?.id != profile.id) childReview.sourceAdded(updated, source)
                viewModelScope.launch { try { prepareChildSource(profile.id, source) } catch (exception: Exception) { if (exception !is CancellationException) setStatus(message(exception)) } }
            }
        } else saveManaged(profile.copy(allowedSources = selected, categoryAccess = access))
    }

    fun toggleManagedPreview(kind: MediaKind) {
        if (!isAdmin) return
        val profile = editingProfile ?: return
        val key = "preview-$kind"
        // Channel previews default to on and other kinds to off; any stored value other than
        // "Activado" flips to "Activado".
        val current = repo.profileSetting(profile.id, key, if (kind == MediaKind.CHANNEL) "Activado" else "Desactivado")
        repo.setProfileSetting(profile.id, key, if (current == "Activado") "Desactivado" else "Activado")
        profileRevision++
    }

}
