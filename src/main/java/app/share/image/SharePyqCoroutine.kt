/*
 * Shares a bitmap through the ShareToTimeLineUI component, with a system chooser as the fallback.
 * The bitmap and launching Activity are given at construction. invokeSuspend saves the bitmap to a
 * file on the IO dispatcher, then builds a Uri whose form depends on the SDK level. It starts an
 * explicit ACTION_SEND intent with read permission granted on that Uri. If saving returns null,
 * the method simply returns. If the explicit launch throws, the error message is logged and a
 * chooser is opened with the same Uri.
 */
package app.share.image

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.xiangzi.libcommon.AppGlobals
import com.xiangzi.libcommon.utils.JkLogUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File

class SharePyqCoroutine(private val bitmap: Bitmap,private val activity: Activity) {

    public suspend fun invokeSuspend() {
        //保存文件到本地
        val result: File? = withContext(Dispatchers.IO) {
            // Runs on an IO thread; the coroutine comes back to the caller's dispatcher before any
            // Uri or intent work.
            ShareSystemUtils.saveBitmapToFile(bitmap)
        }
        Log.i("TAG", "data = " + result?.path)
        // Declared outside the null check; it is only assigned, and only read by the fallback,
        // when a file was saved.
        var uri: Uri? = null
        if (result != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //适配安卓7.0文件共享，修正这里第二个参数一定要与Mainfest里面定义的Provider的Authorities一致，否则会报错
                uri = FileProvider.getUriForFile(
                    AppGlobals.application,
                    "com.wx.zcb.ykkd_file_provider",
                    result
                )
            } else {
                uri = Uri.fromFile(result)
            }

            Log.d("AA", "协程测试 开始执行，线程：" + Thread.currentThread().name)
            try {
                // Derived the same way as uri from the same file. The explicit intent sends this
                // value, and the catch block sends uri.
                val shareUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //适配安卓7.0文件共享
                    FileProvider.getUriForFile(
                        AppGlobals.application,
                        "com.wx.zcb.ykkd_file_provider",
                        result
                    )
                } else {
                    Uri.fromFile(result)
                }
                JkLogUtils.i("TAG", "uri = $shareUri")
                val shareIntent = Intent()
                shareIntent.component = ComponentName(
                    "com.tencent.mm",
                    "com.tencent.mm.ui.tools.ShareToTimeLineUI"
                )
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "image/*"
                // NEW_TASK lets the activity start as its own task; the read grant lets the
                // receiver open the content Uri passed in EXTRA_STREAM.
                shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri)
                activity.startActivity(shareIntent)

            } catch (e: Exception) {
                // Logs why the explicit launch failed, often ActivityNotFoundException when the
                // component is not installed, then falls back to the system chooser.
                JkLogUtils.i("TAG", "error : " + e.message)
                val shareIntent2 = Intent(Intent.ACTION_SEND)
                shareIntent2.type = "image/*"
                shareIntent2.putExtra(Intent.EXTRA_STREAM, uri)
                shareIntent2.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(Intent.createChooser(shareIntent2, "分享"))
            }
        }

    }


}
