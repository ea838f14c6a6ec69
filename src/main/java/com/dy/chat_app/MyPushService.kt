/*
 * Receives Getui callbacks and appends each notification payload, and each pass-through message
 * decoded as UTF-8, to the "payload_list" set in the "GetuiData" preferences. MainActivity later
 * reads and clears that set. Each handler copies the stored set, adds one entry and writes it
 * back; nothing is sent to Flutter from here.
 */
package com.dy.chat_app

import android.content.Context
import android.util.Log
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

class MyPushService : GTIntentService() {
  override fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?) {
    val payload = msg?.payload ?: return // 如果 payload 为空，直接返回
    val prefs = context?.getSharedPreferences("GetuiData", Context.MODE_PRIVATE)

    if (prefs == null) return // 如果获取不到 prefs，直接返回

    // The set is copied because the stored one must not be changed in place. An identical payload
    // is kept only once, so the logged count is of distinct payloads.
    val payloadSet = prefs.getStringSet("payload_list", mutableSetOf()) ?: mutableSetOf()
    val newSet = payloadSet.toMutableSet().apply {
      add(payload)
    }

    prefs.edit().putStringSet("payload_list", newSet).apply()
    Log.d("GetuiPush", "✅ 接收到通知 存储成功，当前 payload 数量：${newSet.size}")



  }

  override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
    val payload = msg?.payload?.toString(Charsets.UTF_8) ?: return // 如果 payload 为空，直接返回
    val prefs = context?.getSharedPreferences("GetuiData", Context.MODE_PRIVATE) ?: return

    val payloadSet = prefs.getStringSet("payload_list", mutableSetOf()) ?: mutableSetOf()
    val newSet = payloadSet.toMutableSet().apply {
      add(payload)
    }

    prefs.edit().putStringSet("payload_list", newSet).apply()
    Log.d("GetuiPush", "✅ 接收到透传 存储成功，当前 payload 数量：${newSet.size}")
  }
}
