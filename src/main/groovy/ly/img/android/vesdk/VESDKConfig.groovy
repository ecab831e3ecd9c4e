/*
 * The legacy vesdkConfig extension; it takes the same settings as imglyConfig.
 */
package ly.img.android.vesdk

import javax.inject.Inject

import ly.img.android.sdk.IMGLYConfig

import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

class VESDKConfig extends IMGLYConfig {
    @Inject
    VESDKConfig(Project projectRef, Instantiator instantiator) {
        super(projectRef, instantiator)
    }
}
