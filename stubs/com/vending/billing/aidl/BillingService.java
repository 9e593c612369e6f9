/*
 * Stand-in for Google Play's in-app billing v3 service interface (IInAppBillingService, not served
 * by any registry). Stub.asInterface turns any binder that is not itself a BillingService into
 * the unpaid answer below: no store, nothing bought. A test that needs a purchase binds its own
 * Stub subclass for the billing intent.
 */
package com.vending.billing.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface BillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements BillingService {

        public static BillingService asInterface(IBinder binder) {
            // A null binder gives Unpaid in this stub, unlike generated AIDL asInterface, which
            // returns null for null.
            return binder instanceof BillingService ? (BillingService) binder : new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Billing unavailable (RESPONSE_CODE 3) for prices and purchases; no owned items.
     */
    class Unpaid extends Stub {

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            return response(3);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(3);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = response(0);
            // Unlike Google Play, which also sends INAPP_DATA_SIGNATURE_LIST, this stub puts no
            // signature list in the bundle, so reading that key gets null.
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            return bundle;
        }

        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }
    }
}
