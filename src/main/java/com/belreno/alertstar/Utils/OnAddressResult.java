package com.belreno.alertstar.Utils;

/**
 * Result of MyUtils.GetAddressTask, delivered on the main thread.
 */
public interface OnAddressResult {
    void onAddressCompleted(String address);

    void onAddressError(String errorMessage);
}
