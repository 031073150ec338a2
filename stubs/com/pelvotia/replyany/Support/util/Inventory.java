// Stand-in for the Inventory class of Google's in-app billing sample helper.
package com.pelvotia.replyany.Support.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in IabHelper never fills it, so it holds no purchase.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    /**
     * Null when the sku was not bought.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
