/*
 * Stand-in for the app store's billing service, which cannot be reached here. The product is
 * never purchased unless a test's own call approves the next purchase; otherwise the user is
 * told that the store is not available.
 */
package com.valsano.perfectplayer.billing;

import android.app.Activity;
import android.widget.Toast;

import com.firedie.md.R;

public class PurchaseManager
{
    private static boolean purchased = false;
    private static boolean approveNext = false;

    private PurchaseListener listener;

    public PurchaseManager(Activity activity, PurchaseListener listener)
    {
        this.listener = listener;
    }

    public static boolean isPurchased()
    {
        return purchased;
    }

    // for tests only: true lets the next launchPurchase complete, false also forgets a purchase
    public static void setStoreApprovesForTest(boolean approves)
    {
        approveNext = approves;

        if (!approves)
            purchased = false;
    }

    public void launchPurchase(Activity activity)
    {
        if (!approveNext)
        {
            Toast.makeText(activity, R.string.store_not_available, Toast.LENGTH_LONG).show();
            return;
        }

        approveNext = false;
        purchased = true;

        if (listener != null)
            listener.onPurchased();
    }

    public void dispose()
    {
        listener = null;
    }
}
