// Stand-in for the Getui push SDK's GTIntentService: the SDK calls these callbacks when a message
// arrives.
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

abstract class GTIntentService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    abstract fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?)

    abstract fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?)
}
