package app.share.image

import android.app.Activity

/** Holds the activity that PyqResourceReadyCoroutine shares a loaded resource from. */
class SharePyqTarget(val activity: Activity)
