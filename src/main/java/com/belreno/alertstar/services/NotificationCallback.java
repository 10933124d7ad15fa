package com.belreno.alertstar.services;

/**
 * Type of App.notificationCallback; the present code declares no method on it.
 */
public interface NotificationCallback {
}
