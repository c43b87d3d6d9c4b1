// Stand-in for the app's common library (com.xiangzi.libcommon), which no registry serves:
// only the member that this library calls.
package com.xiangzi.libcommon.utils

import android.util.Log

object JkLogUtils {

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
