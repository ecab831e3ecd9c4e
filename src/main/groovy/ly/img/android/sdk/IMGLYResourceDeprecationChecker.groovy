/*
 * Fails the Gradle build when a project still defines SDK colour or drawable resources under names
 * that later SDK versions renamed. checkForOldResources creates a task whose configuration closure
 * runs searchOldResources. That method first calls searchForResources, which reads every generated
 * R.java under the build folder into per-flavour name sets. It then checks each rename row against
 * the configured SDK version and the chosen flavour's names through hasResource. All matches are
 * gathered into one exception message.
 */
package ly.img.android.sdk

import org.gradle.api.GradleScriptException
import org.gradle.api.Project
import org.gradle.api.Task

/**
 * Fails the build when the project still overrides SDK resources under names that have been renamed.
 */
public class IMGLYResourceDeprecationChecker {

    /**
     * Resolved against the project's build directory; each direct sub folder is treated as one
     * flavour holding generated R.java sources.
     */
    private static final String resBuildFolder = "generated/not_namespaced_r_class_sources"
    /**
     * Rows follow the same layout as invalidColors; with no rows, drawables never produce an
     * error.
     */
    private static final String[][] invalidDrawables = [
            /* old name, new name, first sdk version, last sdk version */
    ]

    /**
     * A row applies only when IMGLYConfig.checkIsInVersionRange accepts the configured version
     * against the third and fourth entries; the first entry is the name searched for and the
     * second is only quoted in the message.
     */
    private static final String[][] invalidColors = [
            /* old name, new name, first sdk version, last sdk version */
            ["imgly_background", "imgly_background_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_preview_header_background", "imgly_camera_header_background_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_preview_footer_background", "imgly_camera_footer_background_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_theme_color", "imgly_highlight_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_slider_progress_color", "imgly_slider_track_color_progress", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_preview_text_color", "imgly_camera_text_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_icon_shuffle_color", "imgly_shuffle_icon_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_button_pressed_color", "imgly_button_color_pressed", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_button_disabled_color", "imgly_button_color_disabled", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_slider_thumb_disabled_color", "imgly_slider_thumb_color_disabled", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_editor_toolbar_background", "imgly_optionToolBar_background_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_editor_seekslider_background", "imgly_slider_background_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_editor_quickTools_background", "imgly_quickOptionToolBar_background_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_icon_shuffle_overlay_color", "imgly_shuffle_icon_overlay_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_editor_sticker_panel_background", "imgly_sticker_selection_background_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_editor_text_background", "imgly_text_input_background_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_editor_header_background", "imgly_actionBar_background_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
            ["imgly_editor_overlay_panel_background", "imgly_dialog_background_color", "6.5.0", IMGLYConfig.LATEST_SUPPORTED_VERSION],
    ]

    /**
     * Keys are the type words used in error messages; HashMap iteration order decides which type's
     * messages come first.
     */
    private static final HashMap<String, String[][]> invalidResources = new HashMap<>()

    static {
        invalidResources.put("color", invalidColors)
        invalidResources.put("drawable", invalidDrawables)
    }

    /**
     * Per instance, flavour folder name to field names parsed from its R.java files; filled by
     * searchForResources and read by hasResource, so a scan must come first.
     */
    private final HashMap<String, HashSet<String>> flavourResources = new HashMap<String, HashSet<String>>()


    public void checkForOldResources(IMGLYConfig config, String flavour) {
        // Gradle runs this closure while creating the task, so the scan and any failure happen at
        // configuration time; a second call on the same project would clash on the task name.
        Task checkerTask = config.projectRef.tasks.create("checkerTask") {
            searchOldResources(project, config, flavour)
        }

        Task buildTask = config.projectRef.tasks.findByName("build")
        checkerTask.dependsOn(buildTask)
    }

    /**
     * Always rescans before checking, so the result reflects the current contents of the build
     * folder.
     */
    public void searchOldResources(Project project, IMGLYConfig config, String flavour) {
        searchForResources(project)

        ArrayList deprecationErrors = new ArrayList<String>()

        for (Map.Entry<String, String[][]> resourceType : invalidResources.entrySet()) {
            String[][] invalidResourceType = resourceType.value
            for (int i = 0; i < invalidResourceType.length; i++) {
                // Example: if the version is in range for "6.5.0" and the flavour's R.java
                // declares imgly_theme_color, the message names imgly_highlight_color as the
                // replacement.
                if (IMGLYConfig.checkIsInVersionRange(config.getVersion(flavour), invalidResourceType[i][2], invalidResourceType[i][3]) && hasResource(flavour, invalidResourceType[i][0])) {
                    deprecationErrors.add(
                            "The new name of " + resourceType.key + " resource \"" + invalidResourceType[i][0] + "\" is \"" + invalidResourceType[i][1] + "\", please rename it."
                    )
                }
            }
        }

        // Every match is collected before throwing, so one failed build lists every rename at
        // once.
        if (deprecationErrors.size() > 0) {
            String exceptionText =
                    "" +
                            "You have some deprecated PESDK resource overrides in your project.\n" +
                            "To fix this issue, correct them and delete your build folders.\n" +
                            "Here are the issues we have found:\n\n"

            for (String deprecationError : deprecationErrors) {
                exceptionText += "	* " + deprecationError + "\n"
            }

            throw new GradleScriptException(exceptionText, new IllegalArgumentException())
        }
    }

    public void searchForResources(Project project) {
        // If nothing has been generated yet, the map stays empty and hasResource returns false, so
        // nothing is reported; names from an earlier scan are dropped first.
        flavourResources.clear()
        File mainDir = new File(project.buildDir, resBuildFolder)
        if (mainDir.exists()) {

            // One sub folder per flavour, each holding the generated R.java files
            mainDir.eachFile { dir ->
                def resourceNames = new HashSet<String>()
                // Replaces any set left from an earlier scan for the same folder name.
                flavourResources.put(dir.name, resourceNames)

                dir.eachFileRecurse { file ->
                    if (file.name == "R.java") {
                        def content = file.text

                        // Captures the text between "int" and "=" for every int field of any R
                        // inner class, so a name counts whichever resource type declared it.
                        for (Object line : content =~ "public static final int([^=]*)") {
                            String name = line[1].toString().trim()
                            resourceNames.add(name)
                        }
                    }
                }
            }
        }
    }


    /**
     * An unknown flavour falls back to the "debug" set; if that is also absent, the answer is
     * false.
     */
    public boolean hasResource(String flavour, String name) {
        if (!this.flavourResources.containsKey(flavour)) {
            flavour = "debug"
        }
        if (!this.flavourResources.containsKey(flavour)) {
            return false
        }
        return this.flavourResources.get(flavour).contains(name)
    }
}
