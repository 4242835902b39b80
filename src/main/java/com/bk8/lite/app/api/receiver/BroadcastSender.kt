/*
 * Turns a broadcast carrying an "intentTo" extra into an app launch. While AppConfig.appDomain is
 * still null, the requested value is stored in CommonWebView.navigatePath and the app's launcher
 * activity is started. Once a domain exists, each known "intentTo" value starts MainActivity in a
 * fresh task with a matching "load" extra. Unknown values start nothing.
 */
package com.bk8.lite.app.api.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bk8.lite.app.MainActivity
import com.bk8.lite.app.components.CommonWebView
import com.bk8.lite.app.utils.AppConfig

class BroadcastSender : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {

        // No domain loaded yet: store the target path and relaunch the app
        if (AppConfig.appDomain == null) {
            // getStringExtra yields null when the extra is absent, and Kotlin's toString() on that
            // null gives the text "null", so intentTo is never null and that text is what gets
            // stored.
            val intentTo = intent?.getStringExtra("intentTo").toString()

            CommonWebView.navigatePath = intentTo
            // The !! throws NullPointerException when context is null or the package manager
            // returns no launch intent for this package name.
            val i = context?.packageManager?.getLaunchIntentForPackage("com.bk8.lite.app")!!
            // NEW_TASK is required to start an activity from a receiver's non-activity context.
            // Assigning flags replaces any flags already on the launch intent.
            i.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            context?.startActivity(i)
        } else {

            val intentTo = intent?.getStringExtra("intentTo").toString()

            // Each branch passes its intentTo value on as the "load" extra unchanged, except
            // "myAccount", which is sent as "myAcc".
            when (intentTo) {
                "withdraw" -> {
                    val launchWithdraw = Intent(context, MainActivity::class.java).apply {
                        // CLEAR_TASK together with NEW_TASK clears any activities already in the
                        // target task before MainActivity starts, so the requested page opens on a
                        // fresh stack.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        putExtra("load", "withdraw")
                    }
                    context?.startActivity(launchWithdraw)
                }
                "promotion" -> {
                    val launchPromotion = Intent(context, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        putExtra("load", "promotion")
                    }
                    context?.startActivity(launchPromotion)
                }
                "transfer" -> {
                    val launchTransfer = Intent(context, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        putExtra("load", "transfer")
                    }
                    context?.startActivity(launchTransfer)
                }
                "myAccount" -> {
                    val launchMyAccount = Intent(context, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        putExtra("load", "myAcc")
                    }
                    context?.startActivity(launchMyAccount)
                }
                "deposit" -> {
                    val launchDeposit = Intent(context, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        putExtra("load", "deposit")
                    }
                    context?.startActivity(launchDeposit)
                }

                else -> {
                    // A missing extra arrives here as the text "null", so it only prints this
                    // line.
                    println("Go into BroadcastSender else")
                }
            }
        }
    }
}
