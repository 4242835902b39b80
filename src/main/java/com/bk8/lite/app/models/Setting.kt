/*
 * Mutable holder of three strings, key, label and type, with no behavior.
 */
package com.bk8.lite.app.models

class Setting(var key:String, var label:String, var type:String)
