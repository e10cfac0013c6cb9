/*
 * Receives a permission request's outcome as granted and denied lists with two summary flags.
 */
package com.zenvaro.easyexproom.permission

interface PermissionsCallBack {
    fun onPermissionsCallBack(
        allSuccess: Boolean,
        permanentlyDenied: Boolean,
        grantedPermissions: Array<Permission>,
        deniedPermissions: Array<Permission>
    )
}
