/*
 * Holds one permission's name, whether it was granted, and whether further prompts are blocked;
 * the one-argument constructor means granted and not blocked.
 */
package com.zenvaro.easyexproom.permission

class Permission {
    var name: String = ""
    var granted: Boolean = true
    var permanentlyDenied: Boolean = false

    constructor(name: String) {
        this.name = name;
    }

    constructor(name: String, granted: Boolean, permanentlyDenied: Boolean) {
        this.name = name
        this.granted = granted
        this.permanentlyDenied = permanentlyDenied
    }
}
