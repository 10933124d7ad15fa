package com.belreno.alertstar.services;

/**
 * Type of App.alertCallback; the present code declares no method on it.
 */
public interface AlertCallback {
}
