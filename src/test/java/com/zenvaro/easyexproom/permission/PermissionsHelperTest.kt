/*
 * Tests PermissionsHelper.requestPermissions on a plain FragmentActivity. It reads the request
 * that Robolectric records and feeds results back through onRequestPermissionsResult. The first
 * test pins down how the callback splits granted and denied permissions and derives the
 * permanently-denied flag from the rationale setting. The second checks that a result after
 * recreation, or an empty result, never reports success.
 */
package com.zenvaro.easyexproom.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsHelperTest {
    @Test
    fun callbackGetsGrantedAndDeniedListsAndThePermanentFlag() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Three permissions let one result hold a grant plus two denials that differ only in
        // rationale.
        val asked = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val outcomes = mutableListOf<String>()
        PermissionsHelper.requestPermissions(activity, asked, object : PermissionsCallBack {
            override fun onPermissionsCallBack(allSuccess: Boolean, permanentlyDenied: Boolean,
                                               grantedPermissions: Array<Permission>, deniedPermissions: Array<Permission>) {
                outcomes.add("$allSuccess $permanentlyDenied ${grantedPermissions.map { it.name }} " +
                    deniedPermissions.map { "${it.name}:${it.granted}:${it.permanentlyDenied}" }.sorted())
            }
        })
        // This is set after the request but before the result, so the helper must read the
        // rationale when the result arrives. READ_PHONE_STATE has a rationale, so its denial is
        // not permanent. READ_EXTERNAL_STORAGE has none, so its denial is.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(asked.toList(), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, asked,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // The expected line reads as: allSuccess false; permanentlyDenied true, because one denial
        // is permanent; only CAMERA granted. The denied entries are
        // name:granted:permanentlyDenied, sorted so READ_EXTERNAL_STORAGE comes before
        // READ_PHONE_STATE.
        assertEquals(listOf("false true [${asked[0]}] [${asked[2]}:false:true, ${asked[1]}:false:false]"), outcomes)
    }

    @Test
    fun recreatedAndInterruptedRequestsGrantNothing() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val outcomes = mutableListOf<Boolean>()
        // Each ask makes a new request on whichever activity the controller holds at that moment.
        fun ask() = PermissionsHelper.requestPermissions(controller.get(), arrayOf(Manifest.permission.CAMERA), object : PermissionsCallBack {
            override fun onPermissionsCallBack(allSuccess: Boolean, permanentlyDenied: Boolean,
                                               grantedPermissions: Array<Permission>, deniedPermissions: Array<Permission>) {
                outcomes.add(allSuccess)
            }
        })
        fun requestCode() = shadowOf(controller.get()).lastRequestedPermission.requestCode
        // The activity is recreated while the system asks: the result reaches a new fragment, with no callback.
        ask()
        // The request code is captured before recreate, because lastRequestedPermission is read
        // from the current activity.
        val asked = requestCode()
        controller.recreate()
        // Even a granted result adds nothing to outcomes here.
        controller.get().onRequestPermissionsResult(asked, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf<Boolean>(), outcomes)
        // An interrupted request delivers empty arrays.
        ask()
        controller.get().onRequestPermissionsResult(requestCode(), arrayOf(), intArrayOf())
        // Empty arrays count as not all successful, so exactly one false is recorded.
        assertEquals(listOf(false), outcomes)
    }
}
