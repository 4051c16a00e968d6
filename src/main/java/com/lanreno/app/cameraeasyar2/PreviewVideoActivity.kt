/*
 * Shows the preview layout and passes the intent's "file" extra to the embedded
 * PreviewVideoCaptureFragment, doing nothing if that fragment is absent.
 */
package com.lanreno.app.cameraeasyar2

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class PreviewVideoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_video)
        val f = (supportFragmentManager.findFragmentById(R.id.previewFragment) as? PreviewVideoCaptureFragment)
        f?.pathToVideoFile = intent?.getStringExtra("file")
    }
}
