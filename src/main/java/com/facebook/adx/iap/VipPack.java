/*
 * Maps each pack to a store SKU id by appending a fixed suffix to the app's package name. For
 * example, MONTHLY in package "com.example.app" gives "com.example.app.monthly".
 */
package com.facebook.adx.iap;

import android.content.Context;

public enum VipPack {

    LIFETIME {
        @Override
        public String getSkuId(Context context) {
            return context.getPackageName() + ".onetime";
        }
    },
    MONTHLY {
        @Override
        public String getSkuId(Context context) {
            return context.getPackageName() + ".monthly";
        }
    },
    YEARLY {
        @Override
        public String getSkuId(Context context) {
            return context.getPackageName() + ".yearly";
        }
    },
    YEARLY_SALE {
        @Override
        public String getSkuId(Context context) {
            return context.getPackageName() + ".yearly_sale";
        }
    },
    WEEk {
        @Override
        public String getSkuId(Context context) {
            return context.getPackageName() + ".manual_ads";
        }
    };
    /**
     * Each constant overrides this; WEEk's id ends in ".manual_ads", not a weekly suffix.
     */
    public abstract String getSkuId(Context context);
}
