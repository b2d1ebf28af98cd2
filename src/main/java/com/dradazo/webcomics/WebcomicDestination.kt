package com.dradazo.webcomics

import android.net.Uri

/** A webcomic site in the bottom bar. Its icon is the site's /favicon.ico. */
data class WebcomicDestination(val name: String, val url: String) {
    val faviconUrl: String
        get() = Uri.parse(url).let { "${it.scheme}://${it.host}/favicon.ico" }
}
