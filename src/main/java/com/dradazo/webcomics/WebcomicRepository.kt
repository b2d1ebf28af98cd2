/*
 * Stores the bar's webcomic list as one JSON array string, and each page hash under its own key in
 * a second preferences file. load and save round-trip name and url in list order, while getHash
 * and setHash read and write hashes under a key the caller chooses. Writes use apply, so they show
 * up in memory at once and reach disk later.
 */
package com.dradazo.webcomics

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the webcomic list and the page hashes in the app's SharedPreferences. The hashes have a
 * file of their own, so no webcomic's name can clash with the list's key.
 */
class WebcomicRepository(context: Context) {
    private val prefs = context.getSharedPreferences("webcomics", Context.MODE_PRIVATE)
    private val hashes = context.getSharedPreferences("webcomic_hashes", Context.MODE_PRIVATE)

    /** The saved list in its order, or initialWebcomicDestinations when nothing was saved yet. */
    fun load(): List<WebcomicDestination> {
        // The elvis return skips parsing when no list is stored; a stored empty array gives an
        // empty list, not the initial one.
        val array = JSONArray(prefs.getString("destinations", null) ?: return initialWebcomicDestinations)
        return List(array.length()) { i ->
            array.getJSONObject(i).let { WebcomicDestination(it.getString("name"), it.getString("url")) }
        }
    }

    fun save(destinations: List<WebcomicDestination>) {
        val array = JSONArray(destinations.map { JSONObject().put("name", it.name).put("url", it.url) })
        prefs.edit().putString("destinations", array.toString()).apply()
    }

    fun getHash(key: String): String? = hashes.getString(key, null)

    fun setHash(key: String, hash: String) {
        hashes.edit().putString(key, hash).apply()
    }
}
