/*
 * Reads the system clipboard and keeps only text items that contain one of two domain constants
 * and give a non-negative getIntPartOfQR result. receiveFirebaseLinks checks MyApp.metrica and
 * fetches the ClipboardManager, then hands it to parceClipboard, which filters the items one by
 * one.
 */
package com.lanreno.app

import android.content.ClipboardManager
import android.content.Context
import android.util.Log

class Clipboard {
    companion object{

        val TAG = "CameraAR-clbr"

        /**
         * Returns the accepted texts in clip order, and an empty list when there is no primary
         * clip. Each item's text goes through a string template, so a null text becomes "null" and
         * is then tested like any other text. Every item is logged with its verdict.
         */
        fun parceClipboard(cm: ClipboardManager): List<String> {
            val res = mutableListOf<String>()
            if(cm.hasPrimaryClip()){
                val pClip = cm.primaryClip
                if(pClip != null) {
                    val itemCount = pClip.itemCount
                    val description = pClip.description.toString()

                    Log.w(TAG, "clipboard.itemCount: $itemCount" + ",\nclipboard.description: $description")

                    for (i in 0 until itemCount) {
                        val item = pClip.getItemAt(i)
                        if(item != null) {
                            val clipData = "${item.text}"
                            val foo = clipData.contains(DOMAIN_1)
                            val bar = clipData.contains(DOMAIN_2)
                            val int = clipData.getIntPartOfQR() >= 0

                            if((foo || bar) && int) {
                                res += clipData
                                Log.w(TAG, "clipboard[$i]: text: \"${item.text}\" accepted")
                            } else {
                                Log.w(TAG, "clipboard[$i]: text: \"${item.text}\" skipped (($foo || $bar) && $int)")
                            }
                        }
                    }
                }
            } else {
                Log.w(TAG, "clipboard is empty (hasPrimaryClip(): false)")
            }

            return res
        }

        /**
         * Returns an empty list when MyApp.metrica is null or the clipboard service is not a
         * ClipboardManager.
         */
        fun receiveFirebaseLinks(c: Context): List<String> {
            if (MyApp.metrica == null) {
                return listOf()
            }

            return (c.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager)?.let {
                parceClipboard(it)
            } ?: listOf()
        }
    }
}
