/* Stand-in for the Unity engine's folding-features callback; the project calls none of its members. */
package com.unity3d.player;

public interface IFoldingFeaturesUpdatedCallback {
}
