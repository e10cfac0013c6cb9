/*
 * Attaches a single tagged PermissionsFragment to the activity, creating it on first use, and
 * forwards each request to it.
 */
package com.zenvaro.easyexproom.permission

import androidx.fragment.app.FragmentActivity

object PermissionsHelper {
    const val FRAGMENT_TAG = "PermissionFragment"

    @JvmStatic
    fun requestPermissions(
        activity: FragmentActivity,
        permissions: Array<String>,
        callback: PermissionsCallBack
    ) {
        val fragmentManager = activity.supportFragmentManager
        var fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG)
        if (fragment == null) {
            fragment = PermissionsFragment()
            // commitNow attaches the fragment synchronously, so its activity is already set when
            // requestPermissions checks it.
            fragmentManager
                .beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitNow()
        }
        (fragment as PermissionsFragment).requestPermissions(permissions, callback)
    }
}
