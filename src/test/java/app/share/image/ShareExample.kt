package app.share.image

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri

import kotlinx.coroutines.runBlocking

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: a host Activity shares one Bitmap through each of the four jobs, on a
 * device where the other app's share screens are installed, and prints what each started.
 */
@RunWith(RobolectricTestRunner::class)
class ShareExample {

    @Test
    fun shareThroughEachJob() {
        val app = RuntimeEnvironment.getApplication()
        // With this set, starting an intent that no installed activity resolves throws, so a job
        // aimed at a missing screen fails instead of passing unnoticed.
        shadowOf(app).checkActivities(true)
        for (screen in listOf("ShareImgUI", "ShareToTimeLineUI")) {
            val component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.$screen")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND).apply { addDataType("image/*") })
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val jobs = listOf<Pair<String, suspend () -> Unit>>(
            "1 ShareImageCoroutine" to { ShareImageCoroutine(bitmap, activity).invokeSuspend() },
            "2 SharePyqCoroutine" to { SharePyqCoroutine(bitmap, activity).invokeSuspend() },
            "3 ResourceReadyCoroutine" to { ResourceReadyCoroutine(ShareImageTarget(activity), bitmap).invokeSuspend() },
            "4 PyqResourceReadyCoroutine" to { PyqResourceReadyCoroutine(SharePyqTarget(activity), bitmap).invokeSuspend() }
        )
        for ((name, job) in jobs) {
            runBlocking { job() }
            val started = shadowOf(activity).nextStartedActivity
            // A chooser carries the real SEND in EXTRA_INTENT; a direct start is the SEND itself.
            val send = if (started.action == Intent.ACTION_CHOOSER) started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! else started
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // With a null projection FileProvider answers with two columns, the display name and
            // then the size, which is why columns 0 and 1 are read.
            val (file, size) = app.contentResolver.query(uri, null, null, null, null)!!
                .use { it.moveToFirst(); it.getString(0) to it.getLong(1) }
            // A chooser has no component, so its title is shown instead.
            val to = started.component?.flattenToShortString() ?: "chooser \"${started.getCharSequenceExtra(Intent.EXTRA_TITLE)}\""
            println("$name: started $to, ${send.action} ${send.type} flags=0x${Integer.toHexString(send.flags)} stream=$uri, saved $file ($size bytes)")
        }
    }
}
