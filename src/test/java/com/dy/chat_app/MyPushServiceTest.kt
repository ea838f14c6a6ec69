/*
 * Checks that MyPushService adds each arriving payload to the payload_list set in the GetuiData
 * preferences that MainActivity reads. Notification payloads are stored as given, and pass-through
 * bytes are decoded as UTF-8. Two calls per test show that payloads are added, not overwritten.
 */
package com.dy.chat_app

import android.content.Context
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyPushServiceTest {
    /**
     * create() runs the service's onCreate, and the service itself is passed as the callbacks'
     * context.
     */
    private val service = Robolectric.buildService(MyPushService::class.java).create().get()
    private val prefs = service.getSharedPreferences("GetuiData", Context.MODE_PRIVATE)

    @Test
    fun notificationMessagesAddTheirPayloads() {
        service.onNotificationMessageArrived(service, GTNotificationMessage("a"))
        service.onNotificationMessageArrived(service, GTNotificationMessage("b"))
        assertEquals(setOf("a", "b"), prefs.getStringSet("payload_list", null))
    }

    @Test
    fun passThroughMessagesAddTheirPayloadsReadAsUtf8() {
        // Non-ASCII text makes the test fail if the bytes are decoded with any charset other than
        // UTF-8.
        service.onReceiveMessageData(service, GTTransmitMessage("新消息 é".toByteArray(Charsets.UTF_8)))
        service.onReceiveMessageData(service, GTTransmitMessage("b".toByteArray(Charsets.UTF_8)))
        assertEquals(setOf("新消息 é", "b"), prefs.getStringSet("payload_list", null))
    }
}
