package com.solteno.service;

import android.service.notification.NotificationListenerService;

/**
 * The app's notification listener. Once the user enables it, the music panels may read the active
 * media sessions through this component.
 */
public class NotificationListener extends NotificationListenerService {
}
