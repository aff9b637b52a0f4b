package com.minovex.solitairelib.alarm.data

data class AlarmEntity(var id: Int,
                       var title: String,
                       var content: String,
                       var time: Long,
                       var txtKey: String)
