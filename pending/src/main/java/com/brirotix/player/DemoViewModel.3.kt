/*
 * Exposes the screen state as public properties, each delegated by `by` to a privately held
 * MutableState or MutableIntState, alongside plain flags and a few derived read-only views.
 * Reading a delegated property returns its holder's value, and writing stores a new one, so
 * composition tracks the read and recomposes on change. Setters marked private or internal narrow
 * who may write. Each delegated property reads its holder when it is initialized, so the holder
 * must already be assigned by then. The derived views recompute from the repository and draft on
 * every read rather than caching.
 */
package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.MobileEditorServer
import com.brirotix.player.domain.OpeningPressGate
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.RestrictionIndex
import com.brirotix.player.domain.RestrictionSummary
import com.brirotix.player.domain.SourceSelection
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the screen state as Compose snapshot state, so reads during composition are tracked and
 * writes trigger recomposition.
 */
class DemoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Public to read but assigned only inside the class; reading it before assignment throws.
     */
    lateinit var runtime: PlayerRuntime
        private set
    lateinit var repo: DemoRepository
        private set
    private lateinit var pageState: MutableState<Page>
    private lateinit var authenticatedState: MutableState<Boolean>
    private lateinit var profileRevisionState: MutableIntState
    private lateinit var profileEnteringState: MutableState<Boolean>
    private lateinit var managedProfileState: MutableState<String>
    private lateinit var restrictionSourceState: MutableState<String>
    private lateinit var restrictionKindState: MutableState<MediaKind>
    private lateinit var restrictionTitlesState: MutableState<Boolean>
    private lateinit var restrictionCategoryState: MutableState<String?>
    private lateinit var restrictionLoadingState: MutableState<Boolean>
    private lateinit var restrictionDataState: MutableState<RestrictionIndex?>
    private lateinit var restrictionTotalsState: MutableState<Map<MediaKind, RestrictionSummary>?>
    private lateinit var restrictionCountingState: MutableState<Boolean>
    /**
     * A plain public flag, not snapshot state, so writing it does not recompose.
     */
    var skipPersistence = false
    private var restrictionCountJob: Job? = null
    private lateinit var restrictionQueryState: MutableState<String>
    private lateinit var loadingPlaybackState: MutableState<Boolean>
    /**
     * A plain counter starting at 0, writable from anywhere.
     */
    var searchIndex = 0
    private lateinit var retryNumberState: MutableIntState
    private lateinit var searchTypeState: MutableState<MediaKind?>
    lateinit var detailErrors: SnapshotStateMap<String, String>
        private set
    lateinit var mobileWindows: MobileKeyWindows
        private set
    private lateinit var mobilePairRequestState: MutableState<MobilePairRequest?>
    /**
     * Null until the class sets a server; outside code can read it but not replace it.
     */
    var mobileControl: MobileEditorServer? = null
        private set
    /**
     * Starts at 0 and is changed only inside the class.
     */
    var mobileEpoch = 0L
        private set
    private lateinit var libraryLoadingState: MutableState<Boolean>
    private lateinit var libraryLoadErrorState: MutableState<String?>
    private lateinit var libraryLoadMessageState: MutableState<String>
    private lateinit var guideLoadingState: MutableState<Boolean>
    private lateinit var profileDraftState: MutableState<FamilyProfile?>
    private lateinit var focusedControlState: MutableState<String>
    private lateinit var contextualHelpState: MutableState<String>
    private lateinit var castLoadingState: MutableState<Boolean>
    private lateinit var selectedSourcesState: MutableState<Set<String>>
    lateinit var browse: SnapshotStateMap<MediaKind, BrowseState>
        private set
    private lateinit var selectedState: MutableState<Entry?>
    lateinit var details: SnapshotStateMap<String, Entry>
        private set
    private lateinit var metadataRevisionState: MutableIntState
    private lateinit var seasonState: MutableIntState
    private lateinit var episodeChoiceState: MutableState<String?>
    private lateinit var homeKindState: MutableState<MediaKind?>
    var homeTouched = false
    private lateinit var languageState: MutableState<String>
    private lateinit var themeState: MutableState<String>
    private lateinit var settingsSectionState: MutableState<String>
    private lateinit var stateRevisionState: MutableIntState
    private lateinit var sourceRevisionState: MutableIntState
    private lateinit var statusState: MutableState<String>
    private lateinit var confirmationState: MutableState<Confirmation?>
    private lateinit var settingsWindowState: MutableState<ChoiceRequest?>
    var settingsResume = false
    /**
     * The Map type gives callers no way to add or remove sections, but each MutableState value can
     * still be written.
     */
    lateinit var managedSections: Map<String, MutableState<String>>
        private set
    var settingsOpening: OpeningPressGate? = null
    private lateinit var noticeState: MutableState<Notice?>
    lateinit var childReview: ChildContentReview
        private set
    lateinit var guidePosition: GuidePosition
        private set
    private lateinit var choicePickerState: MutableState<ChoiceRequest?>
    private lateinit var editState: MutableState<EditRequest?>
    private lateinit var updatingCatalogsState: MutableState<Boolean>
    private lateinit var busyState: MutableState<Boolean>

    /**
     * Read through repo.family on each access, so it follows profile switches.
     */
    val profile get() = repo.family.current

    /**
     * Both conditions must hold. An unauthenticated session on an admin profile gives false, and
     * so does an authenticated non-admin profile.
     */
    val isAdmin get() = authenticated && profile.admin

    var page by pageState

    /**
     * Only this class can change it, and isAdmin depends on it.
     */
    var authenticated by authenticatedState
        private set

    var profileRevision by profileRevisionState

    /**
     * Writable from the same module, not only from this class.
     */
    var profileEntering by profileEnteringState
        internal set

    var managedProfile by managedProfileState

    var restrictionSource by restrictionSourceState

    var restrictionKind by restrictionKindState

    var restrictionTitles by restrictionTitlesState

    var restrictionCategory by restrictionCategoryState

    var restrictionLoading by restrictionLoadingState

    var restrictionData by restrictionDataState

    /**
     * A nullable map, so null and an empty map are distinct values.
     */
    var restrictionTotals by restrictionTotalsState
        internal set

    var restrictionCounting by restrictionCountingState
        internal set

    /**
     * An internal lateinit plain map, not snapshot state, so replacing it does not recompose
     * readers.
     */
    internal lateinit var restrictionIndices: Map<MediaKind, RestrictionIndex>

    /**
     * A private counter starting at 0, with no snapshot backing.
     */
    private var restrictionCountSerial = 0

    var restrictionQuery by restrictionQueryState

    var loadingPlayback by loadingPlaybackState

    var retryNumber by retryNumberState

    var searchType by searchTypeState

    /**
     * An optional callback taking two strings; null when none has been set.
     */
    var mobileKeyDispatch: ((String, String) -> Unit)? = null

    var mobilePairRequest by mobilePairRequestState

    var libraryLoading by libraryLoadingState

    var libraryLoadError by libraryLoadErrorState

    var libraryLoadMessage by libraryLoadMessageState

    var guideLoading by guideLoadingState

    var profileDraft by profileDraftState

    var focusedControl by focusedControlState

    var contextualHelp by contextualHelpState

    var castLoading by castLoadingState

    /**
     * Recomputed on every read, so it follows changes to the current profile.
     */
    val permittedSources get() = repo.sources.filter { ProfileRules.sourceAllowed(it.id, profile) }

    /**
     * Code outside the module can read the selection but cannot write it.
     */
    var selectedSources by selectedSourcesState
        internal set

    /**
     * The selection only narrows what the current profile permits, and the result keeps the order
     * of permittedSources.
     */
    val visibleSources: List<DemoSource>
        get() {
            // Read once into a local because permittedSources filters the repository again on each
            // access. The ids and the final filter then use the same list.
            val permitted = permittedSources
            // Converting to a set makes each membership test in the next line a hash lookup. For
            // permitted a, b, c and an effective selection of c and a, the result is a, then c.
            val effective = SourceSelection.effective(permitted.map(DemoSource::id), selectedSources).toSet()
            return permitted.filter { it.id in effective }
        }

    /**
     * An unsaved draft wins only when it belongs to the managed profile; otherwise the stored
     * profile is used, and null means neither exists.
     */
    val editingProfile: FamilyProfile?
        get() = profileDraft?.takeIf { it.id == managedProfile } ?: repo.family.get(managedProfile)

    var selected by selectedState

    /**
     * The internal setter means only same-module code can bump the revision.
     */
    var metadataRevision by metadataRevisionState
        internal set

    var season by seasonState

    var episodeChoice by episodeChoiceState

    var homeKind by homeKindState

    var language by languageState

    var theme by themeState

    var settingsSection by settingsSectionState

    var stateRevision by stateRevisionState

    var sourceRevision by sourceRevisionState

    var status by statusState

    var confirmation by confirmationState

    var settingsWindow by settingsWindowState

    var notice by noticeState

    var choicePicker by choicePickerState

    var edit by editState

    /**
     * Written only within the module.
     */
    var updatingCatalogs by updatingCatalogsState
        internal set

    /**
     * Publicly readable and writable, with no setter restriction, unlike updatingCatalogs.
     */
    var busy by busyState
}
