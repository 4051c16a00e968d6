/*
 * Holds a favicon request address at size 256, with the pattern string embedded as its url
 * parameter.
 */
package com.lanreno.app.iconapi

val pattern: String? = "<URL>"
val url: String? = "https://t3.gstatic.com/faviconV2?client=SOCIAL&type=FAVICON&fallback_opts=TYPE,SIZE,URL&url=" + pattern + "&size=256"
