package com.tellelix.billing;

import com.unity3d.player.UnityPlayer;

/**
 * Pont vers Unity : remet chaque message au GameObject nommé, comme les scripts C# l'attendent.
 */
final class MIDBillingBridge {

    private MIDBillingBridge() {}

    static void sendToUnity(String receiver, String method, String message) {
        UnityPlayer.UnitySendMessage(receiver, method, message);
    }
}
