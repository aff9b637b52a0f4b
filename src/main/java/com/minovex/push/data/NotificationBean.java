package com.minovex.push.data;

/**
 * A push notification as the push SDK hands it to the click handler.
 */
public class NotificationBean {
}
