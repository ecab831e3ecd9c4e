/*
 * Runs the plugin through the example on small app folders, one test per job of ../shared/JOBS.md,
 * then the rules those jobs rest on.
 */
package ly.img.android.sdk

import ly.img.android.sdk.example.Example

import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class IMGLYPluginTest {
    // JUnit gives each test a fresh temporary folder and deletes it afterwards, so app folders
    // never carry over between tests.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    /**
     * Writes an app folder whose app child applies the plugin with the given settings.
     */
    File appFolder(String settings, String rootScript = "") {
        // Each call makes a new unique subfolder, so one test can build several independent app
        // folders.
        File root = folder.newFolder()
        // The root script is written even when empty; Example.run evaluates the root first, so a
        // buildscript or ext block here is in place before the app script applies the plugin.
        new File(root, "build.gradle").text = rootScript
        new File(root, "app/src/main").mkdirs()
        // The package com.example.app is the app package that the later assertions expect in
        // resValues, build config fields and processor arguments.
        new File(root, "app/src/main/AndroidManifest.xml").text = '<manifest package="com.example.app"/>'
        // Only this child applies the plugins; Example.run turns each subfolder with a
        // build.gradle into a child, so this one becomes :app.
        new File(root, "app/build.gradle").text = "apply plugin: 'com.android.application'\napply plugin: 'ly.img.android.sdk'\n$settings"
        return root
    }

    Project runApp(File root, String... tasks) {
        // Example.run rethrows any build failure, so this throws instead of returning when the
        // build fails.
        return Example.run(root, tasks as List<String>).project(":app")
    }

    Throwable failure(File root, String... tasks) {
        try {
            Example.run(root, tasks as List<String>)
        } catch (Throwable e) {
            // Walks the cause chain to the first throwable whose message names the plugin or asks
            // the user to act, or to the innermost cause when none does, so assertions see the
            // plugin's own message rather than a wrapping Gradle exception.
            while (e.cause != null && !e.message?.contains("Please") && !e.message?.contains("IMGLYPlugin") && !e.message?.contains("PESDK")) {
                e = e.cause
            }
            return e
        }
        // Reached only when Example.run returns normally; fail throws, so no return value is
        // needed.
        fail("the build did not fail")
    }

    // Formats dependencies as Example.report does, in declaration order; toString turns each
    // GString into a String, which list equality and contains need to match String literals.
    static List<String> deps(Project project, String configuration) {
        return project.configurations[configuration].dependencies.collect {
            (it instanceof ProjectDependency ? "project ${it.dependencyProject.path}" : "$it.group:$it.name:$it.version").toString()
        }
    }

    String console(Closure action) {
        PrintStream out = System.out
        ByteArrayOutputStream buffer = new ByteArrayOutputStream()
        // Autoflush is on, and the same charset is used to decode the buffer afterwards.
        System.out = new PrintStream(buffer, true, "UTF-8")
        try {
            action()
        } finally {
            // Restored in finally, so a failing build cannot leave System.out redirected for later
            // tests.
            System.out = out
        }
        return buffer.toString("UTF-8")
    }

    @Test
    void applyRegistersTaskReposAndExtensions() {
        // Of the two buildscript repositories, only the first is expected among the app's
        // repositories, after Google.
        File root = appFolder("", """buildscript {
    repositories {
        maven { url 'https://artifactory.vendor-two.example/artifactory/vendor-libs' }
        maven { url 'https://repo.other.example/maven' }
    }
}""")
        new File(root, "lib").mkdirs()
        // A second child applies the plugin too, so the next assertion checks that the root gets
        // the migrate task once, not once per applying project.
        new File(root, "lib/build.gradle").text = "apply plugin: 'com.android.application'\napply plugin: 'ly.img.android.sdk'\n"
        Project app = runApp(root)

        assertEquals(1, app.rootProject.tasks.matching { it.name == "migrate_pesdk_v6_to_v7" }.size())
        assertEquals(["Google", "https://artifactory.vendor-two.example/artifactory/vendor-libs"],
                app.repositories.collect { it.name == "Google" ? it.name : it.url.toString() })
        // All three extensions exist even though the script configures none of them.
        ["imglyConfig", "pesdkConfig", "vesdkConfig"].each { assertNotNull(app.extensions.findByName(it)) }
    }

    @Test
    void configureAddsModulesProcessorAndResources() {
        Project app = runApp(appFolder("""imglyConfig {
    pesdk { enabled true; licensePath 'license' }
    version '7.1.0'
    supportLibVersion '27.1.1'
    modules {
        include 'ly.img.android.pesdk.ui.mobile_ui:text'
    }
}"""))
        // Only the first seven implementation dependencies are compared, as a set, so their order
        // is free but they must precede any others; the module include is rewritten from the pesdk
        // group to the sdk group and pulls in its operations, and with no Kotlin version in the
        // root the stdlib is 1.4.10.
        assertEquals(["ly.img.android.sdk.ui.mobile_ui:text:7.1.0", "ly.img.android.sdk.operation:text:7.1.0",
                      "ly.img.android.sdk.operation:abstract-sticker:7.1.0", "org.jetbrains.kotlin:kotlin-stdlib-jdk7:1.4.10",
                      "ly.img.android.sdk:build-annotations:7.1.0", "ly.img.android.sdk:core:7.1.0",
                      "com.android.support:support-v4:27.1.1"].toSet(), deps(app, "implementation").take(7).toSet())
        // The processor goes to kapt alone, not to implementation.
        assertEquals(["ly.img.android.sdk:build-processor:7.1.0"], deps(app, "kapt"))
        assertTrue(app.pluginManager.hasPlugin("kotlin-android") && app.pluginManager.hasPlugin("kotlin-kapt"))
        assertEquals([finalPackage: "com.example.app", useAndroidX: "0"], app.kapt.processorArguments)
        assertEquals(28, app.android.defaultConfig.renderscriptTargetApi)
        // The key is "type name", as the stub's buildConfigField stores it.
        assertTrue(app.android.defaultConfig.buildConfigFields["boolean IMGLY_ENABLED"].contains("extends com.example.app.IMGLYEvents"))
        // Debug and release both get the same three resValues, keyed "type/name".
        app.android.buildTypes.each {
            assertEquals(["string/imgly_pesdk_module_package": "com.example.app", "string/imgly_pesdk_license_path": "license",
                          "string/PACKAGE__com.example.app": ""], it.resValues)
        }
    }

    @Test
    void flavourBlocksAndInheritanceUseTheirConfigurations() {
        Project app = runApp(appFolder("""imglyConfig {
    pesdk('debug') { enabled true }
    useInheritanceDependencies true
    modulePackage 'com.my_app'
    version '8.0.0', 'debug'
    modules('debug') { include 'backend:serializer'; include 'backend:core' }
}"""))
        // With useInheritanceDependencies the debug modules land in debugApi; backend:core maps to
        // operation:photo-core.
        assertTrue(deps(app, "debugApi").contains("ly.img.android.sdk:serializer:8.0.0"))
        assertTrue(deps(app, "debugApi").contains("ly.img.android.sdk.operation:photo-core:8.0.0"))
        assertEquals(["ly.img.android.sdk:build-processor:8.0.0"], deps(app, "debugKapt"))
        // Flavoured blocks leave the unflavoured configurations empty.
        assertEquals([], deps(app, "api") + deps(app, "implementation"))
        // The underscore of com.my_app is expected to appear as "U" in the resource name.
        assertEquals("", app.android.buildTypes.debug.resValues["string/PACKAGE__com.myUapp"])
        // Without licensePath the debug license path is an empty string, while release gets no
        // such entry at all.
        assertEquals("", app.android.buildTypes.debug.resValues["string/imgly_pesdk_license_path"])
        assertNull(app.android.buildTypes.release.resValues["string/imgly_pesdk_license_path"])
    }

    @Test
    void versionOutsideTheSupportedRangeFailsTheBuild() {
        Throwable e = failure(appFolder("imglyConfig { version '6.5.0'; modules { include 'ui:text' } }"))
        // The exact message is asserted; it contains "IMGLYPlugin", where failure() stops.
        assertEquals("The IMGLYPlugin do not support version 6.5.0, please update the plugin version", e.message)
    }

    @Test
    void sourceVersionUsesProjects() {
        File root = appFolder("imglyConfig { vesdk { enabled true }; version 'source'; modules { include 'ui:text' } }")
        [":pesdk-backend-core", ":pesdk-backend-text", ":pesdk-backend-abstract-sticker",
         ":pesdk-mobile_ui-text", ":annotations", ":processor"].each {
            // substring drops the leading colon; each folder with a build.gradle becomes a child
            // project of that path in Example.run.
            new File(root, it.substring(1)).mkdirs()
            new File(root, it.substring(1) + "/build.gradle").text = ""
        }
        Project app = runApp(root)
        // Only project dependencies are compared, as a set; 'ui:text' maps to
        // :pesdk-mobile_ui-text and brings the backend text, abstract-sticker and core projects.
        assertEquals(["project :pesdk-backend-abstract-sticker", "project :pesdk-backend-text", "project :pesdk-mobile_ui-text",
                      "project :pesdk-backend-core", "project :annotations"].toSet(), deps(app, "implementation").findAll { it.startsWith("project") }.toSet())
        assertEquals(["project :processor"], deps(app, "kapt"))
    }

    @Test
    void kotlinVersionFollowsItsSources() {
        String settings = "imglyConfig { modules { include 'ui:text' } }"
        // The Kotlin plugin on the buildscript classpath, 1.9.0, wins over ext.kotlin_version,
        // 1.8.0.
        Project classpath = runApp(appFolder(settings, "buildscript { ext.kotlin_version = '1.8.0'; dependencies { classpath 'org.jetbrains.kotlin:kotlin-gradle-plugin:1.9.0' } }"))
        assertTrue(deps(classpath, "implementation").contains("org.jetbrains.kotlin:kotlin-stdlib-jdk7:1.9.0"))
        Project ext = runApp(appFolder(settings, "ext.kotlin_version = '1.8.0'"))
        assertTrue(deps(ext, "implementation").contains("org.jetbrains.kotlin:kotlin-stdlib-jdk7:1.8.0"))
        // When the app already declares an org.jetbrains.kotlin dependency, the plugin adds no
        // stdlib, so kotlin-reflect stays the only one.
        Project declared = runApp(appFolder("dependencies { implementation 'org.jetbrains.kotlin:kotlin-reflect:1.7.0' }\n$settings"))
        assertEquals(1, deps(declared, "implementation").count { it.startsWith("org.jetbrains.kotlin:") })
    }

    @Test
    void autoModulesFollowTheLicenseFeatures() {
        File root = appFolder("imglyConfig { pesdk { enabled true; licensePath 'license' }; modules { include 'auto:ui' } }")
        new File(root, "app/src/main/assets").mkdirs()
        // License matches feature names ignoring case, so "Brush" grants BRUSH; with no version
        // set, modules come at 8.3.2, and text brings abstract-sticker as in the test above.
        new File(root, "app/src/main/assets/license").text = '{"features": ["text", "Brush"]}'
        List<String> licensed = deps(runApp(root), "implementation").findAll { it.startsWith("ly.img.android.sdk.") }
        assertEquals(["ui.mobile_ui:core", "ui.mobile_ui:all", "ui.mobile_ui:photo-main", "ui.mobile_ui:text", "ui.mobile_ui:brush",
                      "operation:text", "operation:brush", "operation:abstract-sticker"].collect { "ly.img.android.sdk.$it:8.3.2".toString() }.toSet(),
                licensed.toSet())

        // Text that is not JSON grants no feature, and the build still succeeds, since runApp
        // would otherwise throw.
        new File(root, "app/src/main/assets/license").text = 'features: text, brush'
        assertFalse(deps(runApp(root), "implementation").contains("ly.img.android.sdk.ui.mobile_ui:text:8.3.2"))

        // Switching to auto:backend with no license leaves only core and photo-core;
        // build-annotations and build-processor are filtered out.
        new File(root, "app/build.gradle").text = new File(root, "app/build.gradle").text.replace("auto:ui", "auto:backend")
        new File(root, "app/src/main/assets/license").delete()
        assertEquals(["ly.img.android.sdk:core:8.3.2", "ly.img.android.sdk.operation:photo-core:8.3.2"].toSet(),
                deps(runApp(root), "implementation").findAll { it.startsWith("ly.img.android.sdk") && !it.contains("build-") }.toSet())

        // A flavoured block reads the license as well and puts its auto modules into
        // debugImplementation.
        File flavoured = appFolder("imglyConfig { pesdk('debug') { enabled true; licensePath 'license' }; modules('debug') { include 'auto:ui' } }")
        new File(flavoured, "app/src/main/assets").mkdirs()
        new File(flavoured, "app/src/main/assets/license").text = '{"features": ["text"]}'
        assertTrue(deps(runApp(flavoured), "debugImplementation").contains("ly.img.android.sdk.ui.mobile_ui:text:8.3.2"))
    }

    @Test
    void legacyBlocksWorkAloneAndFailTogether() {
        // The same block is given once to imglyConfig and once to pesdkConfig.
        String settings = "{ pesdk { enabled true; licensePath 'l' }; version '8.3.2'; modules { include 'ui:text' } }"
        Project imgly = runApp(appFolder("imglyConfig $settings"))
        Project legacy = runApp(appFolder("pesdkConfig $settings"))
        assertEquals(deps(imgly, "implementation"), deps(legacy, "implementation"))
        assertEquals(imgly.android.buildTypes.debug.resValues, legacy.android.buildTypes.debug.resValues)

        // Both failure messages contain "Please", so failure() returns them directly.
        assertTrue(failure(appFolder("pesdkConfig { version '8.3.2' }\nvesdkConfig { version '8.3.2' }"))
                .message.startsWith("Please use imglyConfig, instead of using pesdkConfig and vesdkConfig together."))
        assertEquals("Please don't use imglyConfig together with vesdkConfig",
                failure(appFolder("imglyConfig { version '8.3.2' }\nvesdkConfig { version '8.3.2' }")).message)
    }

    @Test
    void missingLicensePrintsNoticeWhenTheBuildFinishes() {
        // The notices are printed from the build-finished listener, which Example.run fires in its
        // finally block, so the capture includes them.
        String both = console { runApp(appFolder("imglyConfig { pesdk { enabled true }; vesdk { enabled true } }")) }
        // Exactly one occurrence of a notice line means the notice is printed once per product,
        // not per project or per listener call.
        assertEquals(1, both.count(IMGLYLicenseCheck.PESDK_NO_LICENCE.readLines()[1]))
        assertEquals(1, both.count(IMGLYLicenseCheck.VESDK_NO_LICENCE.readLines()[1]))
        String licensed = console { runApp(appFolder("imglyConfig { pesdk { enabled true; licensePath 'l' } }")) }
        assertFalse(licensed.contains("commercial product"))
    }

    @Test
    void renamedColoursInRClassFailTheBuild() {
        File root = appFolder("imglyConfig { version '8.3.2' }")
        // The R class sits in the debug generated sources and still uses the old colour names.
        File rClass = new File(root, "app/build/generated/not_namespaced_r_class_sources/debug/r/com/example/app/R.java")
        rClass.parentFile.mkdirs()
        rClass.text = "public static final int imgly_background=0x7f01;\npublic static final int imgly_theme_color=0x7f02;\n"
        String message = failure(root).message
        // The message pairs each old colour name with its new one.
        assertTrue(message.contains('"imgly_background" is "imgly_background_color"'))
        assertTrue(message.contains('"imgly_theme_color" is "imgly_highlight_color"'))

        rClass.text = "public static final int imgly_background_color=0x7f01;\n"
        // Once only new names remain, the build succeeds and checkerTask is registered.
        assertNotNull(runApp(root).tasks.findByName("checkerTask"))
    }

    @Test
    void migrateTaskRewritesLegacyEvents() {
        File root = appFolder("")
        File java = new File(root, "app/src/main/java/A.java")
        File kotlin = new File(root, "app/src/main/java/B.kt")
        File built = new File(root, "app/build/generated/C.java")
        // B.kt shares A.java's folder, so only two folders need creating.
        [java, built].each { it.parentFile.mkdirs() }
        // A bare Event.ASPECT, with no class name before it, does not match the legacy pattern and
        // must stay.
        java.text = "@OnEvent({TransformSettings.Event.ASPECT, EditorShowState.Event.IMAGE_RECT})\n// Event.ASPECT stays\n"
        kotlin.text = "@OnEvent(LayerListSettings.Event.SELECTED_LAYER, UiStateMenu.Event.TOOL_STOP)\n"
        built.text = "TransformSettings.Event.ASPECT"
        // The task lives on the root only; its rewrite walks user.dir, which Example.run sets to
        // this app folder.
        runApp(root, "migrate_pesdk_v6_to_v7")

        assertEquals('@OnEvent({"TransformSettings.ASPECT", "EditorShowState.IMAGE_RECT"})\n// Event.ASPECT stays\n', java.text)
        assertEquals('@OnEvent("LayerListSettings.SELECTED_LAYER", "UiStateMenu.TOOL_STOP")\n', kotlin.text)
        // Files under a build folder are skipped.
        assertEquals("TransformSettings.Event.ASPECT", built.text)
        // A second run finds nothing left and reports a total of 0.
        assertTrue(console { runApp(root, "migrate_pesdk_v6_to_v7") }.contains("Migrated 0 legacy events in total"))
    }
}
