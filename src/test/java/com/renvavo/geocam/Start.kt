package com.renvavo.geocam

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts GeoCam with Robolectric as its host, as a phone would: the manifest's launcher
 * activity, the manifest's permissions granted, the MediaStore stand-in registered. Writes
 * the screen to target/screens/camera.png.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val pm = Host.app.packageManager
        // Grants exactly the permissions the manifest requests. requestedPermissions is null when
        // it requests none.
        Host.setUp(*pm.getPackageInfo(Host.app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        val launch = pm.getLaunchIntentForPackage(Host.app.packageName)!!
        // The launcher activity is read from the manifest rather than named here.
        val type = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // With a condition that always holds, this only idles the main looper once.
        Host.idleUntil { true }

        val v = activity.window.decorView
        // The decor view has been laid out by setup, so its size is nonzero.
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val out = File("target/screens/camera.png").also { it.parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
