/*
 * Callback with a single method to report a completed purchase.
 */
package com.valsano.perfectplayer.billing;

public interface PurchaseListener
{
    void onPurchased();
}
