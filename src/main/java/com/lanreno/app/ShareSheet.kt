/*
 * Lists share targets, pairing each app's Android package name with its display name.
 */
package com.lanreno.app

enum class ShareSheet(val packageName: String, val appName: String) {
    WHATSAPP("com.whatsapp", "Whatsapp"),
    INSTAGRAM("com.instagram.android", "Instagram"),
    TELEGRAM("org.telegram.messenger", "Telegram"),
    TIKTOK("com.zhiliaoapp.musically", "TikTok"),
    FACEBOOK("com.facebook.katana", "Facebook")
}
