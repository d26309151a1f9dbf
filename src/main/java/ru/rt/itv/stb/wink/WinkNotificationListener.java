package ru.rt.itv.stb.wink;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener that WinkActivity enables. Android grants notification policy access
 * to the package of an enabled listener; the notifications themselves are not used.
 */
public class WinkNotificationListener extends NotificationListenerService {
}
