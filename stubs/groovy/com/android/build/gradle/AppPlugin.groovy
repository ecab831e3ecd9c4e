/*
 * Stand-in for the Android Gradle plugin (com.android.application), used by the example and the
 * tests only. It applies Gradle's base plugin, creates the android extension with the members the
 * plugin under test calls, each recording what is set, and the dependency configurations per build type.
 */
package com.android.build.gradle

import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.util.internal.ConfigureUtil

class AppPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.pluginManager.apply('base')
        AppExtension android = project.extensions.create('android', AppExtension, project)
        ['implementation', 'api', 'annotationProcessor'].each { type ->
            project.configurations.maybeCreate(type)
            // Configurations are made only for build types that exist at apply time, debug and
            // release; the real plugin also adds them for build types declared later.
            android.buildTypes.each { buildType ->
                project.configurations.maybeCreate(buildType.name + type.capitalize())
            }
        }
    }
}

class AppExtension {
    final Map<String, SourceSet> sourceSets
    final NamedDomainObjectContainer<BuildType> buildTypes
    final BuildType defaultConfig = new BuildType('defaultConfig')

    AppExtension(Project project) {
        // Only main exists, as a plain map; the real android.sourceSets is a container holding
        // build-type source sets too.
        sourceSets = [main: new SourceSet(project.file('src/main'))]
        buildTypes = project.container(BuildType)
        buildTypes.create('debug')
        buildTypes.create('release')
    }
}

class SourceSet {
    final Map manifest
    final Map assets

    SourceSet(File dir) {
        manifest = [srcFile: new File(dir, 'AndroidManifest.xml')]
        assets = [srcDirs: [new File(dir, 'assets')]]
    }
}

/**
 * Serves both a build type and defaultConfig.
 */
class BuildType {
    final String name
    final Map<String, String> resValues = [:]
    final Map<String, String> buildConfigFields = [:]
    final Map vectorDrawables = [useSupportLibrary: false]
    final AnnotationProcessorOptions annotationProcessorOptions = new AnnotationProcessorOptions()
    Integer renderscriptTargetApi
    boolean renderscriptSupportModeEnabled

    BuildType(String name) {
        this.name = name
    }

    void resValue(String type, String name, String value) {
        resValues["$type/$name".toString()] = value
    }

    void buildConfigField(String type, String name, String value) {
        buildConfigFields["$type $name".toString()] = value
    }

    void renderscriptSupportModeEnabled(boolean enabled) {
        renderscriptSupportModeEnabled = enabled
    }

    void javaCompileOptions(Closure action) {
        ConfigureUtil.configure(action, this)
    }

    void annotationProcessorOptions(Closure action) {
        ConfigureUtil.configure(action, annotationProcessorOptions)
    }
}

class AnnotationProcessorOptions {
    Map<String, String> arguments = [:]
}
