/* Stand-in for the Unity engine's folding-features interface: the members the project calls. */
package com.unity3d.player;

import android.app.Activity;

public interface IFoldingFeaturesWrapper {
    String currentFoldingFeaturesJson();

    void onStart(Activity activity);

    void onStop();

    void registerFoldingFeaturesUpdatedListener(IFoldingFeaturesUpdatedCallback callback);
}
