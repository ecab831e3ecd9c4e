/*
 * Stand-in for the Kotlin annotation processing Gradle plugin (kotlin-kapt), used by the example
 * and the tests only. It creates the kapt configurations and a kapt extension that records the
 * processor arguments.
 */
package org.jetbrains.kotlin.gradle.internal

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.util.internal.ConfigureUtil

class Kapt3GradleSubplugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.extensions.create('kapt', KaptExtension)
        ['kapt', 'debugKapt', 'releaseKapt'].each { project.configurations.maybeCreate(it) }
    }
}

class KaptExtension {
    boolean correctErrorTypes = true
    final Map<String, String> processorArguments = [:]

    void arguments(Closure action) {
        ConfigureUtil.configure(action, this)
    }

    void arg(String key, String value) {
        processorArguments[key] = value
    }
}
