/*
 * Wraps the private "recordData" preferences file for string and int values and keeps one editor
 * for the object's whole lifetime. init must run first: before it, every write is skipped and
 * every read returns null.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences

object RecordPrefs {
    private var prefs: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("recordData", Context.MODE_PRIVATE)
        editor = prefs?.edit()
    }

    fun putString(key: String?, value: String) {
        editor?.putString(key, value)
        // commit writes to disk synchronously before it returns.
        editor?.commit()
    }

    fun putInt(key: String?, value: Int) {
        editor?.putInt(key, value)
        editor?.commit()
    }

    fun getString(key: String?, value: String?): String? {
        return prefs?.getString(key, value)
    }

    fun getInt(key: String?, value: Int): Int? {
        return prefs?.getInt(key, value)
    }

    fun remove(key: String?) {
        editor?.remove(key)
        editor?.commit()
    }
}
