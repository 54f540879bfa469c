package com.pelnobex.shield

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * The host's part, as a device would have it: the app is known as installed (sideloaded, no
 * installer) before PelnobexApp is created, so getInstallSourceInfo answers.
 */
class InstallSourceSeed : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ShadowApplicationPackageManager().setInstallSourceInfo("com.pelnobex.shield", null, null)
    }
}
