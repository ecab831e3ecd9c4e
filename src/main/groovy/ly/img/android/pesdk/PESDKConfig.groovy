/*
 * The legacy pesdkConfig extension; it takes the same settings as imglyConfig.
 */
package ly.img.android.pesdk

import javax.inject.Inject

import ly.img.android.sdk.IMGLYConfig

import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

class PESDKConfig extends IMGLYConfig {
    @Inject
    PESDKConfig(Project projectRef, Instantiator instantiator) {
        super(projectRef, instantiator)
    }
}
