/*
 * Delivers callbacks to the Unity side by name. Every message goes to the
 * GooglePlayCallbackMonoBehaviour GameObject and calls the named method with one string argument.
 */
package com.pelmelix.unibill;

import com.unity3d.player.UnityPlayer;

public final class UnityBridge {
    public static final String UNIBILL_GAMEOBJECT_NAME = "GooglePlayCallbackMonoBehaviour";
    public static final String UNIBILL_SHARED_PREFS_NAME = "UnibillSharedPrefs";

    public static final String UNITY_METHOD_NAME_PURCHASE_SUCCESS = "onPurchaseSucceeded";
    public static final String UNITY_METHOD_NAME_PURCHASE_INITIATED = "onPurchaseInitiated";
    public static final String UNITY_METHOD_NAME_PURCHASE_FAILED = "onPurchaseFailed";
    public static final String UNITY_METHOD_NAME_TRANSACTIONS_RESTORED = "onTransactionsRestored";
    public static final String UNITY_METHOD_NAME_BILLING_NOT_SUPPORTED = "onBillingNotSupported";
    public static final String UNITY_METHOD_NAME_PRODUCT_LIST_RECEIVED = "onProductListReceived";

    /**
     * unityCallback should be one of the method name constants above. The named method must exist
     * on a script attached to that GameObject and take a single string parameter.
     */
    public static void sendMessageToUnityUnibillManager(String unityCallback, String message) {
        UnityPlayer.UnitySendMessage(UNIBILL_GAMEOBJECT_NAME, unityCallback, message);
    }
}
