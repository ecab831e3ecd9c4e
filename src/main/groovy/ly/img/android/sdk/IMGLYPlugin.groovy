/*
 * Gradle plugin that sets up the image and video SDK build for a project. On apply it registers a
 * migration task in the root project, adds the google repository and matching build-script maven
 * repositories to all projects, and creates three configuration extensions. The build fails if
 * more than one of them is ready when a task is added. The active config is picked lazily as
 * tasks are added, and the license check and configure step then run once per plugin instance.
 * After evaluation, the resource checker inspects the chosen config for the debug variant.
 */
package ly.img.android.sdk

import javax.inject.Inject

import ly.img.android.pesdk.PESDKConfig
import ly.img.android.sdk.migrations.AutoMigrateEvents
import ly.img.android.vesdk.VESDKConfig

import org.gradle.api.GradleScriptException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.internal.reflect.Instantiator

class IMGLYPlugin implements Plugin<Project> {
    static IMGLYLicenseCheck licenseCheck = new IMGLYLicenseCheck()
    static IMGLYResourceDeprecationChecker resourceChecker = new IMGLYResourceDeprecationChecker()

    static public String[] ALLOWED_REPO_PROTOCOLS = ["http", "https"]
    static public String[] ALLOWED_REPO_DOMAINS = ["artifactory.vendor-one.example", "artifactory.vendor-two.example"]
    static public String[] ALLOWED_REPO_PATH_PREFIXES = ["artifactory/vendor"]

    private static ArrayList<String> ALLOWED_REPO_PREFIXES = new ArrayList<>()
    static {
        ALLOWED_REPO_PROTOCOLS.each { protocol ->
            ALLOWED_REPO_DOMAINS.each { domain ->
                ALLOWED_REPO_PATH_PREFIXES.each { pathPrefix ->
                    ALLOWED_REPO_PREFIXES.add("$protocol://$domain/$pathPrefix".toString())
                }
            }
        }
    }

    protected Instantiator instantiator
    protected IMGLYConfig config
    /**
     * Set by the first task addition that sees a ready config, so the license check and configure
     * never repeat.
     */
    protected boolean initDone = false

    @Inject IMGLYPlugin(Instantiator instantiator) {
        this.instantiator = instantiator
    }

    @Override
    void apply(Project project) {
        // The task lives in the root project, so this lookup keeps a second apply, from another
        // subproject, from registering it again.
        if (project.rootProject.tasks.findByName("migrate_pesdk_v6_to_v7") == null) {
            project.rootProject.tasks.register("migrate_pesdk_v6_to_v7") {
                doLast {
                    AutoMigrateEvents.replaceLegacyEvents()
                }
            }
        }

        project.allprojects {
            repositories {
                google()
            }
        }

        addReposFromBuildScript(project)

        // Create the extensions.
        config = project.extensions.create("imglyConfig", IMGLYConfig.class, project, instantiator)

        PESDKConfig pesdkConfig = project.extensions.create("pesdkConfig", PESDKConfig.class, project, instantiator)
        VESDKConfig vesdkConfig = project.extensions.create("vesdkConfig", VESDKConfig.class, project, instantiator)

        IMGLYConfig imglyConfig = config

        project.tasks.whenTaskAdded { task ->
            // The extensions are only set once the build script has run, so any two ready
            // extensions fail the build here, before one of them is picked below.
            if (pesdkConfig.isReady && vesdkConfig.isReady) {
                throw new GradleScriptException("""Please use imglyConfig, instead of using pesdkConfig and vesdkConfig together. $pesdkConfig, $vesdkConfig""", new IllegalArgumentException())
            } else if (pesdkConfig.isReady && imglyConfig.isReady) {
                throw new GradleScriptException("Please don't use imglyConfig together with pesdkConfig", new IllegalArgumentException())
            } else if(vesdkConfig.isReady && imglyConfig.isReady) {
                throw new GradleScriptException("Please don't use imglyConfig together with vesdkConfig", new IllegalArgumentException())
            }

            // Now we know the user isn't using the new and old extension at the same time.
            if (!config.isReady) {
                // check if legacy extensions are ready
                if (pesdkConfig.isReady) {
                    // If vesdkConfig is chosen but is not ready either, config stays unready and
                    // the choice is made again when the next task is added.
                    config = pesdkConfig
                } else {
                    config = vesdkConfig
                }
            }

            // Settings written in the build script may not be set yet when apply runs, so this
            // waits for a task addition that sees a ready config.
            if (!initDone && config.isReady) {
                initDone = true
                licenseCheck.checkLicense(config)
                config.configure()
            }
        }

        project.afterEvaluate {
            resourceChecker.checkForOldResources(config, "debug")
        }
    }

    protected static void addReposFromBuildScript(Project project) {
        // Root project repositories are scanned first, then this project's own.
        searchAndAddReposFromRepositoryHandler(project, project.rootProject.buildscript.repositories)
        searchAndAddReposFromRepositoryHandler(project, project.buildscript.repositories)
    }

    // Adds every build script repository whose url starts with an allowed prefix to all projects.
    protected static void searchAndAddReposFromRepositoryHandler(Project project, RepositoryHandler repositoryHandler) {
        repositoryHandler.each {
            // Repositories without a url property are skipped.
            def urlProperty = it.metaPropertyValues.find { it.name == "url" }
            if (urlProperty != null) {
                // Groovy coerces the url value to a String here.
                String repoUrl = urlProperty.value
                // find returns null when no prefix matches, so only urls that start with one of
                // the four allowed prefixes are added.
                if (null != ALLOWED_REPO_PREFIXES.find { repoPrefix -> repoUrl.startsWith(repoPrefix) }) {
                    project.allprojects {
                        repositories {
                            maven { url repoUrl }
                        }
                    }
                }
            }
        }
    }
}
