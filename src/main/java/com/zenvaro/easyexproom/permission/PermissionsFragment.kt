/*
 * A headless fragment that requests runtime permissions and reports the outcome through a
 * PermissionsCallBack. Below Android M every permission is reported as granted at once. With no
 * attached activity every permission is reported as denied. Neither of these cases shows a prompt.
 * Otherwise the callback is stored and the system request is made. onRequestPermissionsResult then
 * sorts each result into granted or denied, marks denials whose rationale will not be shown as
 * permanently denied, and passes both lists to the stored callback.
 */
package com.zenvaro.easyexproom.permission

import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.fragment.app.Fragment

class PermissionsFragment : Fragment() {
    /**
     * Only results that carry this request code are handled in onRequestPermissionsResult.
     */
    private val PERMISSIONS_REQUEST_CODE = 42
    /**
     * Assigned only on the path that reaches the system request. The early-return paths call the
     * parameter directly and leave this field unset, and so does a fragment that the system
     * recreates with its activity: a result that reaches it has no one to report to.
     */
    private var callback: PermissionsCallBack? = null

    fun requestPermissions(permissions: Array<String>, callback: PermissionsCallBack) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d("Permissions", "sdk not need requestPermissions")
            val allowPermissions = arrayListOf<Permission>()
            val deniedPermissions = arrayListOf<Permission>()
            permissions.forEach {
                allowPermissions.add(Permission(it))
            }
            callback.onPermissionsCallBack(
                true,
                false,
                allowPermissions.toTypedArray(),
                deniedPermissions.toTypedArray()
            )
            return
        }
        if (activity == null) {
            Log.d("Permissions", "activity is null")
            val allowPermissions = arrayListOf<Permission>()
            val deniedPermissions = arrayListOf<Permission>()
            permissions.forEach {
                deniedPermissions.add(Permission(it, false, false))
            }
            callback.onPermissionsCallBack(
                false,
                false,
                allowPermissions.toTypedArray(),
                deniedPermissions.toTypedArray()
            )
            return
        }
        // Must be stored before requesting, because the answer arrives later in
        // onRequestPermissionsResult.
        this.callback = callback
        requestPermissions(permissions, PERMISSIONS_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            var permanentlyDenied = false
            val allowPermissions = arrayListOf<Permission>()
            val deniedPermissions = arrayListOf<Permission>()
            var allSuccess = grantResults.isNotEmpty()
            // Walks grantResults by index and reads the matching name from permissions. An empty
            // result array (an interrupted request) leaves allSuccess false and both lists empty.
            grantResults.forEachIndexed { index, result ->
                when (result) {
                    PackageManager.PERMISSION_GRANTED -> {
                        allowPermissions.add(Permission(permissions[index]))
                    }
                    else -> {
                        // Example: a denial where the rationale returns false becomes
                        // Permission(name, false, true) and sets the overall permanentlyDenied
                        // flag.
                        val neverAskAgain =
                            !shouldShowRequestPermissionRationale(permissions[index])
                        // 任一权限被永久拒绝即标记
                        if (neverAskAgain) {
                            permanentlyDenied = true
                        }
                        deniedPermissions.add(
                            Permission(
                                permissions[index],
                                false,
                                neverAskAgain
                            )
                        )
                        allSuccess = false
                    }
                }
            }
            callback?.onPermissionsCallBack(
                allSuccess,
                permanentlyDenied,
                allowPermissions.toTypedArray(),
                deniedPermissions.toTypedArray()
            )
        }
    }
}
