package platform.android

import platform.Platform
import random.RandomSource
import random.ThreadLocalRandomSource

open class AndroidPlatform : Platform() {
    /**
     * ThreadLocalRandomSource is used only from SDK 24 up, or when the level is unknown; otherwise
     * the base Platform default applies.
     */
    override fun defaultRandomSource(): RandomSource =
        if (hasSdkAtLeast(24)) ThreadLocalRandomSource() else super.defaultRandomSource()

    // An unknown SDK level counts as new enough.
    private fun hasSdkAtLeast(apiLevel: Int): Boolean {
        // A null level means the lookup failed, so the check passes.
        val sdkInt = BuildInfo.sdkInt ?: return true
        return sdkInt >= apiLevel
    }

    object BuildInfo {
        // Read by reflection so this also loads off Android; null when missing or not positive.
        val sdkInt: Int? =
            runCatching {
                // The "$" names the nested VERSION class inside Build.
                val buildVersionClass = Class.forName("android.os.Build\$VERSION")
                val field = buildVersionClass.getField("SDK_INT")
                (field.get(null) as? Int)
            }.getOrNull()?.takeIf { it > 0 }
    }
}
