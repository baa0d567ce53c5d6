/*
 * Holds one saved event reminder and turns it into a JSON object and back. json and read use the
 * same keys, with the advance stored under "minutes", so a record survives the round trip except
 * for the channel fields that json strips.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.EntryCodec

import java.time.Instant

import org.json.JSONObject

data class ReminderRecord(val id:String,val profile:String,val event:String,val title:String,val start:Instant,val stop:Instant?,val advance:Int,val channel:Entry,val sourceName:String,val fired:Boolean=false){
    /**
     * The channel is stored without genres, description or image, so a decoded record carries only
     * the remaining channel fields.
     */
    fun json()=JSONObject().put("id",id).put("profile",profile).put("event",event).put("title",title).put("start",start.toEpochMilli()).put("stop",stop?.toEpochMilli()).put("minutes",advance).put("channel",EntryCodec.encode(channel.copy(genres=emptySet(),description="",image=null))).put("sourceName",sourceName).put("fired",fired)
    /**
     * A stop of null is never written, because org.json's put drops a key whose value is null, so
     * the has check reads it back as null. A missing sourceName reads as an empty string and a
     * missing fired reads as false.
     */
    companion object{fun read(j:JSONObject)=ReminderRecord(j.getString("id"),j.getString("profile"),j.getString("event"),j.getString("title"),Instant.ofEpochMilli(j.getLong("start")),if(j.has("stop"))Instant.ofEpochMilli(j.getLong("stop")) else null,j.getInt("minutes"),EntryCodec.decode(j.getString("channel")),j.optString("sourceName"),j.optBoolean("fired"))}
}
