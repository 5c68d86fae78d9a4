package com.huawei.hms.push;

/**
 * Stand-in for com.huawei.hms.push.RemoteMessage (Huawei Mobile Services push, not served):
 * the message type HmsMessageService hands over; the app reads none of its members.
 */
public class RemoteMessage {
}
