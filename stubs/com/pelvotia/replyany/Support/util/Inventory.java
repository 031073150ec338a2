// Stand-in for the Inventory class of Google's in-app billing sample helper.
package com.pelvotia.replyany.Support.util;

/**
 * The stand-in IabHelper never fills it, so it holds no purchase.
 */
public class Inventory {

    /**
     * Null when the sku was not bought.
     */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
