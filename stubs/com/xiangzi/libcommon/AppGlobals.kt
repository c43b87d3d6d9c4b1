// Stand-in for the app's common library (com.xiangzi.libcommon), which no registry serves:
// only the member that this library calls.
package com.xiangzi.libcommon

import android.app.Application

object AppGlobals {

    /** The running Application, as the framework's ActivityThread knows it, from any thread. */
    val application: Application
        get() = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as Application
}
