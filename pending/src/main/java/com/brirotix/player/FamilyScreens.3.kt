package com.brirotix.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.UiLanguages

@Composable
fun ProfileSettingsScreen(vm: DemoViewModel) { if(!vm.isAdmin) return; vm.profileRevision; val p=vm.repo.family.get(vm.managedProfile)?:return
    Row(Modifier.fillMaxSize(), horizontalArrangement=Arrangement.spacedBy(20.dp), verticalAlignment=Alignment.Top){
        // The profiles are copied once with toList(), so the items and each profileListItem see
        // the same list. Keying by id keeps each row's identity, and its focus, when profiles are
        // added or removed.
        LazyColumn(Modifier.width(245.dp).fillMaxHeight(), verticalArrangement=Arrangement.spacedBy(6.dp)){val profiles=vm.repo.family.profiles.toList(); items(profiles, key={it.id}){ profileListItem(profiles, vm, p, it) }; item{Action(vm,"add-adult-profile",vm.tr("+ Perfil familiar","+ Family profile"),Modifier.fillMaxWidth().height(42.dp),iconSize=14,onClick={vm.createProfile(false)})}; item{Action(vm,"add-child-profile",vm.tr("+ Perfil infantil","+ Kids profile"),Modifier.fillMaxWidth().height(42.dp),iconSize=14,onClick={vm.createProfile(true)})}}
        LazyColumn(Modifier.weight(1f), verticalArrangement=Arrangement.spacedBy(12.dp)){
            item{Row(horizontalArrangement=Arrangement.spacedBy(20.dp), verticalAlignment=Alignment.CenterVertically){ProfileAvatar(p);Txt(p.name,28,bold=true)}}
            item{SettingsChoice(vm, "managed-setting-language", vm.tr("Idioma del perfil","Profile language"), UiLanguages.names, vm.repo.profileSetting(p.id,"language",vm.language), Modifier.fillMaxWidth(), label = { settingLabel(vm,it) }) { changeProfileLanguage(vm,p,it) }}
            item{Action(vm,"profile-name",vm.tr("Cambiar nombre","Change name"),Modifier.fillMaxWidth(),onClick={renameProfile(vm,p)})}
            item{Action(vm,"profile-avatar",vm.tr("Cambiar avatar","Change avatar"),Modifier.fillMaxWidth(),onClick={changeProfileAvatar(vm,p)})}
            // Admin profiles get no source or category restrictions, and (below) no delete action.
            if(!p.admin){item{Action(vm,"profile-sources",vm.tr("Listas permitidas","Allowed sources"),Modifier.fillMaxWidth(),summary=vm.repo.sources.filter{ProfileRules.sourceAllowed(it.id,p)}.joinToString{it.name},onClick={vm.openProfileSources()})}; item{Action(vm,"profile-categories",vm.tr("Categorías y títulos permitidos","Allowed categories and titles"),Modifier.fillMaxWidth(),onClick={editProfileCategories(vm,p)})}}
            // The focus target is stored before navigating so the preferences page opens on its
            // General section.
            item{Action(vm,"profile-preferences",vm.tr("Configuración de este perfil","Settings for this profile"),Modifier.fillMaxWidth(),onClick={vm.lastFocus[Page.PROFILE_PREFERENCES]="managed-section-General";vm.navigate(Page.PROFILE_PREFERENCES)})}
            // The label reflects whether a PIN already exists, so the same action either creates
            // or replaces it.
            item{Action(vm,"profile-pin",vm.tr(if(vm.repo.family.hasPin(p.id))"Cambiar PIN" else "Crear PIN opcional",if(vm.repo.family.hasPin(p.id))"Change PIN" else "Create optional PIN"),Modifier.fillMaxWidth(),onClick={editProfilePin(vm,p)})}
            item{Action(vm,"profile-entry-pin",vm.tr("PIN para entrar: ","Entry PIN: ")+vm.tr(if(p.entryPinEnabled)"Activado" else "Desactivado",if(p.entryPinEnabled)"On" else "Off"),Modifier.fillMaxWidth(),onClick={editEntryPin(vm,p)})}
            // Sports, schedule, captions, per-kind toggles and hidden content are offered only for
            // child profiles.
            if(p.child){item{Action(vm,"profile-sports",vm.tr("Mostrar Deportes","Show Sports"),Modifier.fillMaxWidth(),summary=vm.tr(if(p.sportsEnabled)"Activado" else "Desactivado",if(p.sportsEnabled)"On" else "Off"),onClick={toggleSports(vm,p)})}
                item{Action(vm,"profile-schedule",vm.tr("Horarios y máximo diario","Schedule and daily maximum"),Modifier.fillMaxWidth(),onClick={vm.navigate(Page.KIDS_PLAN)})}
                item{Action(vm,"profile-captions",vm.tr("Personalizar subtítulos","Customize subtitles"),Modifier.fillMaxWidth(),onClick={vm.navigate(Page.CAPTIONS)})}
                // Each media kind row also receives the full entries list.
                items(MediaKind.entries){ mediaKindItem(MediaKind.entries, vm, p, it) }
                item { Txt(vm.tr("El contenido identificado como adulto siempre está oculto. También puedes ocultar categorías o títulos específicos.","Content identified as adult is always hidden. You can also hide specific categories or titles."),17,muted,maxLines=4) }
                item{Action(vm,"profile-blocks",vm.tr("Elegir contenido oculto","Choose hidden content"),Modifier.fillMaxWidth(),onClick={chooseHiddenContent(vm,p)})}
                item { Txt(vm.tr("La identificación de adultos depende de los datos del proveedor. Revisa las categorías y los títulos disponibles para este perfil.","Adult identification depends on provider data. Review the categories and titles available to this profile."),15,muted,maxLines=4) }}
            if(!p.admin) item{Action(vm,"profile-delete",vm.tr("Eliminar perfil","Delete profile"),Modifier.fillMaxWidth(),onClick={deleteProfile(vm,p)})}
        }
        // The side panel has a fixed width, while the middle column takes whatever width the two
        // fixed columns leave.
        Column(Modifier.width(255.dp).background(panel, RoundedCornerShape(12.dp)).padding(18.dp), verticalArrangement=Arrangement.spacedBy(15.dp), horizontalAlignment=Alignment.Start){Txt(vm.tr("En familia","For the family"),23,bold=true);Txt(vm.tr("Las listas se comparten. Cada persona conserva sus favoritos, progreso, historial y preferencias.","Sources are shared. Everyone keeps their own favorites, progress, history and preferences."),17,muted,maxLines=8);Txt(vm.tr("Principal administra cuentas y perfiles. El PIN administrativo es independiente del PIN para entrar.","Principal manages accounts and profiles. Administrative PIN is independent from entry PIN."),15,accent,maxLines=6)}
    }
}
