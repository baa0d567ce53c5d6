/*
 * Sets alarms for stored reminders and turns each alarm into a notification. schedule sets a
 * wake-up alarm whose broadcast carries the reminder id. fire then finds that reminder across all
 * family profiles, checks it, marks it fired, publishes it through delivered and posts a
 * notification. reschedule first drops reminders that have ended, that point to an unlisted source
 * or that ProfileRules no longer allows, then schedules the rest. All of these methods are
 * synchronized on the instance, so their read-modify-write calls on the store do not interleave.
 */
package com.brirotix.player

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.UiLanguages

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONArray

class ReminderScheduler(private val context: Context,private val store: FeatureStore){
    private val alarms=context.getSystemService(AlarmManager::class.java)!!
    private val notifications=context.getSystemService(NotificationManager::class.java)!!
    /**
     * Each fire that passes its checks sets this, even when notifications are off.
     */
    val delivered=MutableStateFlow<ReminderRecord?>(null)
    private fun profiles()=PlayerRuntime.get(context).service.familyStore
    /**
     * Every call uses request code 0, so the per-id data URI is what keeps each reminder's
     * PendingIntent separate. As a result, cancel only hits the matching alarm.
     */
    private fun intent(id:String)=PendingIntent.getBroadcast(context,0,Intent(context,SportAlarmReceiver::class.java).setData(Uri.parse("startpoint://reminder/$id")).putExtra("id",id),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    /**
     * Below API 33 there is no runtime POST_NOTIFICATIONS permission, so only the app-level switch
     * counts there.
     */
    fun enabled():Boolean{val n=notifications;return n.areNotificationsEnabled()&&(Build.VERSION.SDK_INT<33||context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED)}
    /**
     * Below API 31 exact alarms need no special access.
     */
    fun exact()=Build.VERSION.SDK_INT<31||alarms.canScheduleExactAlarms()
    @Synchronized fun schedule(row:ReminderRecord){
        // Events without a stop time are treated as lasting six hours.
        if(row.fired||(row.stop?:row.start.plusSeconds(6*60*60)).isBefore(Instant.now()))return
        // For example, a start of 20:00 with an advance of 15 gives an alarm at 19:45. If that
        // time has already passed, the alarm goes off 500 ms from now.
        val at=(row.start.toEpochMilli()-row.advance*60_000L).coerceAtLeast(System.currentTimeMillis()+500)
        val m=alarms
        // If exact alarms are refused at call time, the SecurityException falls back to an inexact
        // alarm at the same time.
        try{if(exact())m.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,intent(row.id))
        else m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,intent(row.id))}
        catch(_:SecurityException){m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,intent(row.id))}
    }
    @Synchronized fun remove(row:ReminderRecord){
        // The notification id is the reminder id's hashCode, the same one fire uses in notify.
        alarms.cancel(intent(row.id)); notifications.cancel(row.id.hashCode())
        store.reminders(row.profile,store.reminders(row.profile).filterNot{it.id==row.id})
    }
    /**
     * If the saved source list is missing or unreadable, the result is an empty set. reschedule
     * then treats every reminder as having no valid source.
     */
    private fun sourceIds()=runCatching{val a=JSONArray(context.getSharedPreferences("demo_state_v1",Context.MODE_PRIVATE).getString("sources","[]")); (0 until a.length()).map{a.getJSONObject(it).getString("id")}.toSet()}.getOrDefault(emptySet())
    @Synchronized fun reschedule(){
        val now=Instant.now(); val s=sourceIds()
        profiles().profiles.forEach{
            val all=store.reminders(it.id)
            val live=all.filter{r->(r.stop?:r.start.plusSeconds(6*60*60)).isAfter(now)&&r.channel.item.sourceId in s&&ProfileRules.allowed(r.channel,it,!it.child)}
            (all-live.toSet()).forEach{r->alarms.cancel(intent(r.id));notifications.cancel(r.id.hashCode())}
            // The store is rewritten only when something was dropped.
            if(all.size!=live.size)store.reminders(it.id,live)
            live.forEach{schedule(it)}
        }
    }
    @Synchronized fun fire(id:String){
        val family=profiles()
        val pair=family.profiles.firstNotNullOfOrNull{p->store.reminders(p.id).firstOrNull{it.id==id}?.let{p to it}}?:return
        val profile=pair.first; val row=pair.second; val now=Instant.now()
        if(row.fired)return
        // A reminder whose source is gone, whose profile no longer allows it, or whose event has
        // ended is deleted instead of shown.
        if(row.channel.item.sourceId !in sourceIds()||!ProfileRules.allowed(row.channel,profile,!profile.child)||!(row.stop?:row.start.plusSeconds(6*60*60)).isAfter(now)){remove(row);return}
        // The reminder is marked fired before anything is shown, so a repeated alarm for the same
        // id returns at the fired check above.
        store.reminders(profile.id,store.reminders(profile.id).map{if(it.id==id)it.copy(fired=true)else it})
        delivered.value=row
        if(!enabled())return
        // The principal profile reads the global language key. Other profiles try their own key
        // first, then the global key, then the device locale.
        val settings=context.getSharedPreferences("demo_state_v1",Context.MODE_PRIVATE); val deviceCode=context.resources.configuration.locales[0]; val language=settings.getString(if(profile.id=="principal")"setting.language" else "family.${profile.id}.setting.language",null)?:settings.getString("setting.language",null)?:UiLanguages.fromDevice(deviceCode.language,deviceCode.country)
        val strings=PlayerRuntime.get(context).strings
        fun tr(es:String,en:String)=strings.tr(language,es,en)
        val cid="sports-reminders-v1"; val manager=notifications
        // The channel is created on every fire, and doing so again with the same id only updates
        // its name and description.
        manager.createNotificationChannel(NotificationChannel(cid,"StartPoint · ${tr("Avísame","Reminders")}",NotificationManager.IMPORTANCE_HIGH).apply{description=tr("Recordatorios de eventos seleccionados","Reminders for selected events")})
        val open=PendingIntent.getActivity(context,0,Intent(context,MainActivity::class.java).setData(Uri.parse("startpoint://open-reminder/$id")).putExtra("reminder",id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Profiles behind a PIN get a notification that hides the event details.
        val locked=ProfileRules.entryPinId(profile,family.hasPin(profile.id),family.profiles.any{p->p.child})!=null; val eventTime=DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(row.start)
        val n=Notification.Builder(context,cid).setSmallIcon(R.drawable.startpoint_mark).setContentTitle(if(locked)"Start Point Player · ${tr("Avísame","Reminders")}" else row.title).setContentText(if(locked)tr("Tienes un evento a las $eventTime. Abre tu perfil para verlo.","Your event starts at $eventTime. Open your profile to view it.") else "${eventTime} · ${row.channel.item.title} · ${row.sourceName}").setContentIntent(open).setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL).setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PRIVATE).addAction(Notification.Action.Builder(null,tr("Abrir evento","Open event"),open).build()).build()
        // If posting is refused, the reminder stays marked fired and is still published through
        // delivered.
        try{manager.notify(id.hashCode(),n)}catch(_:SecurityException){}
    }
}
