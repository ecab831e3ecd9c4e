/*
 * Plays Gradle's part for an app folder, so the plugin can run without a Gradle distribution. The
 * folder becomes the root project and each subfolder holding a build.gradle a child project. Each
 * build.gradle is evaluated as Gradle evaluates a project script, root first, then after-evaluate
 * is fired, the actions of the named tasks are run in order and the build-finished listeners are
 * fired. Prints what the build scripts and plugins set up in each project.
 * Arguments: the app folder, then the task names.
 */
package ly.img.android.sdk.example

import org.codehaus.groovy.control.CompilerConfiguration
import org.gradle.BuildResult
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.internal.project.ProjectScript
import org.gradle.internal.logging.LoggingManagerInternal
import org.gradle.testfixtures.ProjectBuilder

class Example {
    static final List<String> PLUGIN_IDS = ['base', 'com.android.application', 'ly.img.android.sdk', 'kotlin-android', 'kotlin-kapt']

    static void main(String[] args) {
        Project root = null
        try {
            root = run(new File(args[0]), args.drop(1) as List<String>) { root = it }
            report(root)
        } catch (Throwable e) {
            if (root != null) {
                report(root)
            }
            System.err.println("BUILD FAILED")
            for (Throwable cause = e; cause != null; cause = cause.cause) {
                System.err.println("  ${cause.class.name}: ${cause.message}")
            }
            System.exit(1)
        }
    }

    /**
     * Builds and evaluates the projects of the app folder and runs the named tasks; onRoot gets the
     * root project as soon as it exists, also when a later step fails.
     */
    static Project run(File appDir, List<String> taskNames, Closure onRoot = {}) {
        appDir = appDir.absoluteFile
        System.setProperty("user.dir", appDir.path)
        Project root = ProjectBuilder.builder().withProjectDir(appDir).withName(appDir.name)
                .withGradleUserHomeDir(File.createTempDir()).build()
        onRoot(root)
        // Sends Gradle's styled console output to the terminal.
        root.gradle.services.get(LoggingManagerInternal).attachSystemOutAndErr()
        List<Project> projects = [root]
        appDir.listFiles().sort().each { dir ->
            if (new File(dir, "build.gradle").file) {
                projects.add(ProjectBuilder.builder().withName(dir.name).withProjectDir(dir).withParent(root).build())
            }
        }

        Throwable failure = null
        try {
            projects.each { project -> evaluateScript(project) }
            projects.each { project -> project.projectEvaluationBroadcaster.afterEvaluate(project, project.state) }
            taskNames.each { name ->
                projects.each { project ->
                    def task = project.tasks.findByName(name)
                    task?.actions?.each { it.execute(task) }
                }
            }
        } catch (Throwable e) {
            failure = e
            throw e
        } finally {
            root.gradle.buildListenerBroadcaster.buildFinished(new BuildResult(root.gradle, failure))
        }
        return root
    }

    static void evaluateScript(Project project) {
        File buildFile = new File(project.projectDir, "build.gradle")
        if (buildFile.file) {
            CompilerConfiguration compilerConfiguration = new CompilerConfiguration(scriptBaseClass: ProjectScript.name)
            ProjectScript script = (ProjectScript) new GroovyShell(Example.classLoader, compilerConfiguration).parse(buildFile)
            script.init(project, project.services)
            script.run()
        }
    }

    static void report(Project root) {
        root.allprojects { project ->
            println("Project ${project.path}")
            println("  plugins: ${PLUGIN_IDS.findAll { project.pluginManager.hasPlugin(it) }}")
            println("  extensions: ${project.extensions.extensionsSchema.elements*.name}")
            println("  tasks: ${project.tasks.names}")
            println("  repositories: ${project.repositories.collect { it.hasProperty('url') ? "$it.name $it.url" : it.name }}")
            project.configurations.each { configuration ->
                configuration.dependencies.each { dependency ->
                    String notation = dependency instanceof ProjectDependency ? "project ${dependency.dependencyProject.path}" :
                            "$dependency.group:$dependency.name:$dependency.version"
                    println("  ${configuration.name} $notation")
                }
            }
            def android = project.extensions.findByName('android')
            if (android != null) {
                ([android.defaultConfig] + android.buildTypes.toList()).each { config ->
                    println("  android.$config.name: resValues ${config.resValues}, buildConfigFields ${config.buildConfigFields}, " +
                            "renderscriptTargetApi ${config.renderscriptTargetApi}, renderscriptSupportModeEnabled ${config.renderscriptSupportModeEnabled}, " +
                            "vectorDrawables ${config.vectorDrawables}, annotationProcessor arguments ${config.annotationProcessorOptions.arguments}")
                }
            }
            def kapt = project.extensions.findByName('kapt')
            if (kapt != null) {
                println("  kapt: correctErrorTypes ${kapt.correctErrorTypes}, arguments ${kapt.processorArguments}")
            }
        }
    }
}
