package com.minovex.solitairelib.alarm.data

import android.content.Context

import com.minovex.solitairelib.util.Preferences

import org.json.JSONArray
import org.json.JSONObject

object DataSource {
    fun deleteEntity(context: Context, id: Int) {
        val list = getJsonArray(context)
        val newArr = JSONArray()
        if (list.length() == 0) {
            return
        }
        for (index in 0 until list.length()) {
            val entry = list.getJSONObject(index)
            if (entry.optInt("id") != id) {
                newArr.put(entry)
            }
        }
        saveJsonArray(context, newArr)
    }

    fun getEntity(context: Context, id: Int): AlarmEntity? {
        val entry = findEntity(context, id)
        if (entry != null) {
            return toEntity(entry)
        }
        return null
    }

    fun deleteEntitiesByGroupId(context: Context, groupId: Int) {
        val list = getJsonArray(context)
        val newArr = JSONArray()
        if (list.length() == 0) {
            return
        }
        for (index in 0 until list.length()) {
            val entry = list.getJSONObject(index)
            if (entry.optInt("id") != groupId) {
                newArr.put(entry)
            }
        }
        saveJsonArray(context, newArr)
    }

    fun getEntitiesById(context: Context, id: Int):List<AlarmEntity> {
        val jsonArray = getJsonArray(context)
        val list = mutableListOf<AlarmEntity>()
        for (i in 0 until jsonArray.length()) {
            val item = jsonArray.getJSONObject(i)
            val entity = toEntity(item)
            if (entity.id == id) {
                list.add(entity)
            }
        }
        return list
    }


    fun getAllEntity(context: Context): List<AlarmEntity> {

        val jsonArray = getJsonArray(context)
        return (0 until jsonArray.length()).map {
            toEntity(jsonArray.getJSONObject(it))
        }
    }

    private fun toEntity(jsonObject: JSONObject): AlarmEntity {
        return AlarmEntity(jsonObject.optInt("id"),
            jsonObject.optString("title"),
            jsonObject.optString("content"),
            jsonObject.optLong("time"),
            txtKey = if (jsonObject.has("txtKey")) jsonObject.optString("txtKey") else "")
    }

    private fun findEntity(context: Context, id: Int, list: JSONArray = getJsonArray(context)): JSONObject? {
        for (i in 0 until list.length()) {
            val entry = list.getJSONObject(i)
            if (entry.optInt("id") == id) {
                return entry
            }
        }
        return null
    }

    fun saveAlarm(context: Context, entity: AlarmEntity) {
        val list = getJsonArray(context)
        var entry = findEntity(context, entity.id, list)

        if (entry == null) {
            entry = JSONObject()
            list.put(entry)
        }
        entry.put("id", entity.id)
        entry.put("title", entity.title)
        entry.put("content", entity.content)
        entry.put("time", entity.time)
        entry.put("txtKey", entity.txtKey)

        saveJsonArray(context, list)
    }


    private fun getJsonArray(context: Context): JSONArray {
        val array = Preferences.getString(context, "game-alarm-entity", "[]")
        return JSONArray(array)
    }

    private fun saveJsonArray(context: Context, json: JSONArray) {
        Preferences.setString(context, "game-alarm-entity", json.toString())
    }
}
