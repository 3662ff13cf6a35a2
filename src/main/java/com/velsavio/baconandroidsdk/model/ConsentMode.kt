/*
 * Holds four consent mode flags for analytics storage, ad storage, ad user data and ad
 * personalization. Equality and hashing are based on the values of all four.
 */
package com.velsavio.baconandroidsdk.model

public class ConsentMode(
    public val analyticsStorage: Boolean,
    public val adStorage: Boolean,
    public val adUserData: Boolean,
    public val adPersonalization: Boolean
) {
    /**
     * Prints each flag on its own tab-indented line between bracket lines.
     */
    override fun toString(): String {
        return "[\n\tanalyticsStorage=$analyticsStorage,\n\tadStorage=$adStorage,\n\tadUserData=$adUserData,\n\tadPersonalization=$adPersonalization\n]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConsentMode) return false

        if (analyticsStorage != other.analyticsStorage) return false
        if (adStorage != other.adStorage) return false
        if (adUserData != other.adUserData) return false
        if (adPersonalization != other.adPersonalization) return false

        return true
    }

    /**
     * Starts from analyticsStorage and folds in the other flags with a factor of 31, in the same
     * order as equals.
     */
    override fun hashCode(): Int {
        var result = analyticsStorage.hashCode()
        result = 31 * result + adStorage.hashCode()
        result = 31 * result + adUserData.hashCode()
        result = 31 * result + adPersonalization.hashCode()
        return result
    }

}
