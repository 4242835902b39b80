/*
 * Mutable holder for one nullable bioEnabled value, null until a caller sets it.
 */
package com.bk8.lite.app.api.request

class BiometricRequest {
    var bioEnabled: String? = null
}
