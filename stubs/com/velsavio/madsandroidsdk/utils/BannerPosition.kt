/*
 * Plain stand-in for the MAds ad-mediation SDK (an ad service; not part of this build): the banner
 * positions the Unity plug-in maps its position ids to.
 */
package com.velsavio.madsandroidsdk.utils

enum class BannerPosition {
    TOP_START,
    TOP_CENTER_HORIZONTAL,
    TOP_END,
    CENTER,
    BOTTOM_START,
    BOTTOM_CENTER_HORIZONTAL,
    BOTTOM_END
}
