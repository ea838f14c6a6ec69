// Stand-ins for the Getui push SDK's messages: a notification message and a pass-through message.
package com.igexin.sdk.message

class GTNotificationMessage(val payload: String?)

class GTTransmitMessage(val payload: ByteArray?)
