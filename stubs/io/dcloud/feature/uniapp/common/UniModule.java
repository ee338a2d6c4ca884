// Stand-in for the uni-app host's module base class (no registry serves the host).
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    /** Set by the host before it calls the module. */
    public UniSDKInstance mUniSDKInstance;
}
