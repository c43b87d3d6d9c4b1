package app.share.image

import android.app.Activity

/** Holds the activity that ResourceReadyCoroutine shares a loaded resource from. */
class ShareImageTarget(val activity: Activity)
