/*
 * Stand-in for the Kotlin Android Gradle plugin (kotlin-android), used by the example and the
 * tests only; IMGLYConfig only looks for it by its class name, so it does nothing.
 */
package org.jetbrains.kotlin.gradle.plugin

import org.gradle.api.Plugin
import org.gradle.api.Project

class KotlinAndroidPluginWrapper implements Plugin<Project> {
    @Override
    void apply(Project project) {
    }
}
