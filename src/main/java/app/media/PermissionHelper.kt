/*
 * Checks and requests Android runtime permissions through ActivityProvider's context and a
 * caller-supplied activity. getRequiredPermissions picks the storage permissions for the running
 * API level, hasAllPermissions checks such a list, and requestPermissions asks for it. Results are
 * delivered to the activity under the given request code. promptNotificationPermission explains
 * the notification permission in a dialog before requesting it.
 */
package app.media

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionHelper {
    /**
     * On API 33 and up this returns READ_MEDIA_IMAGES alone; below that, both READ and
     * WRITE_EXTERNAL_STORAGE.
     */
    fun getRequiredPermissions(): ArrayList<String> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
            arrayListOf(android.Manifest.permission.READ_MEDIA_IMAGES)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
            arrayListOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else -> {
            arrayListOf(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }

    fun hasPermission(permissionName: String) = ContextCompat.checkSelfPermission(
        ActivityProvider.context!!,
        permissionName
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * An empty list counts as fully granted; a null context throws.
     */
    fun hasAllPermissions(permissions: ArrayList<String>) =
        permissions.all {
            ContextCompat.checkSelfPermission(ActivityProvider.context!!, it) == PackageManager.PERMISSION_GRANTED
        }

    fun requestPermission(
        activity: Activity?,
        perm: String,
        code: Int = 1242
    ) = requestPermissions(activity, arrayListOf(perm), code)

    fun requestPermissions(
        activity: Activity?,
        perms: ArrayList<String>,
        code: Int = 1242
    ) {
        val permissionArray = perms.toTypedArray()
        // With a null activity nothing is requested and no result callback arrives.
        activity?.let {
            ActivityCompat.requestPermissions(it, permissionArray, code)
        }
    }

    fun promptNotificationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission(
                android.Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            val description = activity.getString(R.string.notification_permission_description)
            DialogHelper.showMessageDialog(
                    activity,
                    "",
                    description,
                    activity.getString(R.string.okay)
            ).also {
                it.setCancelable(false)
                // The permission request runs only when this dialog is dismissed; it uses request
                // code 0, not the 1242 default, so results can be told apart.
                it.setOnDismissListener { di -> requestFromDialog(activity, di) }
            }
        }
    }

    private fun requestFromDialog(
        activity: Activity,
        dialogInterface: DialogInterface
    ) {
        val permission = android.Manifest.permission.POST_NOTIFICATIONS
        val requestCode = 0
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        dialogInterface.dismiss()
    }
}
