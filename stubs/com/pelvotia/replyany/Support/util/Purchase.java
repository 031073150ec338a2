// Stand-in for the Purchase class of Google's in-app billing sample helper.
package com.pelvotia.replyany.Support.util;

public class Purchase {

    private String sku;

    public String getSku() {
        return sku;
    }
}
