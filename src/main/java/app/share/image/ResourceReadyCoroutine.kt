package app.share.image

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.xiangzi.libcommon.AppGlobals

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File

class ResourceReadyCoroutine(private val target: ShareImageTarget, private val resource: Bitmap?) {

    public suspend fun invokeSuspend() {
        //保存文件到本地
        val result: File? = withContext(Dispatchers.IO) {
            // Saving happens off the caller's thread; execution returns to the caller's dispatcher
            // before the Uri is built and the intent is started.
            ShareSystemUtils.saveBitmapToFile(resource!!)
        }
        Log.i("TAG", "data = " + result?.path)

        var uri: Uri? = null
        // A null file means saving failed, and the share is dropped without notice.
        if (result == null) return
        // API 24 and up needs a content Uri whose authority matches a provider registered in the
        // manifest; older versions accept a plain file Uri.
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
            // This explicit intent sets no flags, so the target activity starts in
            // target.activity's own task.
            val shareIntent = Intent()
            shareIntent.type = "image/*"
            shareIntent.component = ComponentName(
                "com.tencent.mm",
                "com.tencent.mm.ui.tools.ShareImgUI"
            )
            shareIntent.action = Intent.ACTION_SEND
            // 设置分享图片
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            target.activity.startActivity(shareIntent)

        } catch (e: Exception) {
            val shareIntent2 = Intent(Intent.ACTION_SEND)
            shareIntent2.type = "image/*"
            shareIntent2.putExtra(Intent.EXTRA_STREAM, uri)
            shareIntent2.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            target.activity.startActivity(Intent.createChooser(shareIntent2, "分享"))
        }
    }


}
