package app.share.image

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.core.content.FileProvider

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val packages = shadowOf(app.packageManager)
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity whose
     * started-activity queue is empty.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val bitmap = Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888)

    @Before
    fun setUp() {
        // FileProvider keeps each authority's roots for the whole process; each test has new folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as HashMap<*, *>).clear() }
        // Makes an unresolvable start throw rather than be recorded, so each test must install
        // whatever its jobs start.
        shadowOf(app).checkActivities(true)
    }

    private fun installOtherApp() {
        for (screen in listOf(CHAT, TIMELINE)) {
            val component = ComponentName("com.tencent.mm", screen)
            packages.addActivityIfNotPresent(component)
            packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND).apply { addDataType("image/*") })
        }
    }

    /**
     * Jobs 1 and 2 always take the field bitmap and ignore resource; any number other than 1 to 3
     * runs job 4. Gives null when the job started nothing.
     */
    private fun share(job: Int, resource: Bitmap? = bitmap): Intent? {
        runBlocking {
            when (job) {
                1 -> ShareImageCoroutine(bitmap, activity).invokeSuspend()
                2 -> SharePyqCoroutine(bitmap, activity).invokeSuspend()
                3 -> ResourceReadyCoroutine(ShareImageTarget(activity), resource).invokeSuspend()
                else -> PyqResourceReadyCoroutine(SharePyqTarget(activity), resource).invokeSuspend()
            }
        }
        return shadowOf(activity).nextStartedActivity
    }

    private fun assertSent(intent: Intent, flags: Int) {
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("image/*", intent.type)
        // Starting a SEND moves its stream into ClipData with a read grant, as Android does.
        assertEquals(flags or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.wx.zcb.ykkd_file_provider", "${uri.scheme}://${uri.authority}")
        // PNG is lossless, so decoding the shared file must give back the source's 12×7 size.
        val picture = app.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        assertEquals(listOf(12, 7), listOf(picture.width, picture.height))
    }

    private fun assertSharedTo(screen: String, flags: Int, intent: Intent?) {
        assertEquals(ComponentName("com.tencent.mm", screen), intent!!.component)
        assertSent(intent, flags)
    }

    @Test
    fun shareImageCoroutineSendsToChatScreen() {
        installOtherApp()
        assertSharedTo(CHAT, 0, share(1))
    }

    @Test
    fun sharePyqCoroutineSendsToTimelineScreen() {
        installOtherApp()
        assertSharedTo(TIMELINE, TIMELINE_FLAGS, share(2))
    }

    @Test
    fun resourceReadyCoroutineSendsToChatScreen() {
        installOtherApp()
        assertSharedTo(CHAT, 0, share(3))
    }

    @Test
    fun pyqResourceReadyCoroutineSendsToTimelineScreen() {
        installOtherApp()
        assertSharedTo(TIMELINE, TIMELINE_FLAGS, share(4))
    }

    @Test
    fun withoutTheOtherAppEachJobOpensTheChooser() {
        // With no screen of the other app installed, a chooser is started; it needs a resolving
        // entry here, or the strict check from setUp would throw.
        val chooser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Chooser" } }
        packages.addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), chooser)
        for (job in 1..4) {
            val started = share(job)!!
            assertEquals(Intent.ACTION_CHOOSER, started.action)
            assertEquals("分享", started.getCharSequenceExtra(Intent.EXTRA_TITLE))
            // Inside the chooser the SEND must carry NEW_TASK, plus the read grant assertSent
            // adds.
            assertSent(started.getParcelableExtra(Intent.EXTRA_INTENT)!!, Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    @Test
    fun whenSavingFailsNothingIsStarted() {
        installOtherApp()
        // A plain file where the folder should be makes saving return null for every job.
        File(app.cacheDir, "images").writeText("a file where the folder should be")
        for (job in 1..4) assertNull(share(job))
    }

    @Test
    fun loadedResourceJobsThrowOnNullResource() {
        installOtherApp()
        // Only the loaded-resource jobs take a resource, so only jobs 3 and 4 are fed null.
        for (job in 3..4) assertThrows(NullPointerException::class.java) { share(job, null) }
        // Both throws leave nothing started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    private companion object {
        const val CHAT = "com.tencent.mm.ui.tools.ShareImgUI"
        const val TIMELINE = "com.tencent.mm.ui.tools.ShareToTimeLineUI"
        /**
         * Already holds the read grant, so assertSent's OR changes nothing and the timeline intent
         * must have exactly these two flags.
         */
        const val TIMELINE_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
    }
}
