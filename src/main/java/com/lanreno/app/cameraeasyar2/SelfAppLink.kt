/*
 * Companion constants: a one-element integer array and a store page URL.
 */
package com.lanreno.app.cameraeasyar2

class SelfAppLink {
    companion object{
        val  COMPANY_ID = intArrayOf( 35786)
        val  LINK_AND = "https://play.google.com/store/apps/details?id=com.example.cameraapp"
    }
}
