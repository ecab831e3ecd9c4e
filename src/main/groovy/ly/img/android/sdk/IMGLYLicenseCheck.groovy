/*
 * Warns at the end of a Gradle build when the configuration enables the photo or video editor SDK
 * but gives it no license path. checkLicense checks each SDK on its own and, for each one missing
 * a license, registers a build listener on the root project's Gradle instance. That listener
 * prints a boxed notice once the build finishes, using Gradle's internal styled console output.
 * checkLicense must run before the build ends, or the listener is never called.
 */
package ly.img.android.sdk

import org.gradle.BuildAdapter
import org.gradle.BuildResult
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel
import org.gradle.internal.logging.text.StyledTextOutput
import org.gradle.internal.logging.text.StyledTextOutputFactory

class IMGLYLicenseCheck {

    /**
     * The box is 90 dashes wide, and each text row is padded so its right border lines up with the
     * dashes; reworded rows must keep the same length.
     */
    public static String VESDK_NO_LICENCE =
            '┌' + '─' * 90 + '┐\n' +
                    '│ The VideoEditor SDK is a commercial product. Before being able to use it without         │\n' +
                    '│ limitations, you need to unlock the SDK with a license file. You can obtain a            │\n' +
                    '│ time-limited evaluation license by starting a trial at                                   │\n' +
                    '│ https://www.alpha-vendor.example/signup or you can purchase a license by requesting a    │\n' +
                    '│ quote at https://www.beta-vendor.example/pricing.                                        │\n' +
                    '└' + '─' * 90 + '┘\n' +
                    '┌' + '─' * 90 + '┐\n' +
                    '│ Because you did not specify a license file yet, the SDK will now display a watermark     │\n' +
                    '│ image on top of any photos you display or export with it. For instructions for how to    │\n' +
                    '│ unlock the SDK, please visit                                                             │\n' +
                    '│ https://docs.beta-vendor.example/guides/android/v6/introduction/getting_started          │\n' +
                    '└' + '─' * 90 + '┘\n'

    public static String PESDK_NO_LICENCE =
            '┌' + '─' * 90 + '┐\n' +
                    '│ The PhotoEditor SDK is a commercial product. Before being able to use it without         │\n' +
                    '│ limitations, you need to unlock the SDK with a license file. You can obtain a            │\n' +
                    '│ time-limited evaluation license by starting a trial at                                   │\n' +
                    '│ https://www.alpha-vendor.example/signup or you can purchase a license by requesting a    │\n' +
                    '│ quote at https://www.alpha-vendor.example/pricing.                                       │\n' +
                    '└' + '─' * 90 + '┘\n' +
                    '┌' + '─' * 90 + '┐\n' +
                    '│ Because you did not specify a license file yet, the SDK will now display a watermark     │\n' +
                    '│ image on top of any photos you display or export with it. For instructions for how to    │\n' +
                    '│ unlock the SDK, please visit                                                             │\n' +
                    '│ https://docs.alpha-vendor.example/guides/android/v6/introduction/getting_started         │\n' +
                    '└' + '─' * 90 + '┘\n'

    void checkLicense(IMGLYConfig config) {

        // A null path and an empty string both count as missing; any non-empty path passes, and
        // nothing checks that the file exists.
        if(config.hasPESDK() && (null == config.pesdkLicencePath || config.pesdkLicencePath.length() == 0)) {
            // Each call adds a new listener instance, so calling checkLicense twice for the same
            // build prints the notice twice.
            config.projectRef.rootProject.gradle.addListener(new HintPesdkMissingLicense(config.projectRef))
        }

        // This check is independent of the one above, so a build using both SDKs without licenses
        // prints both notices.
        if(config.hasVESDK() && (null == config.vesdkLicencePath || config.vesdkLicencePath.length() == 0)) {
            config.projectRef.rootProject.gradle.addListener(new HintVesdkMissingLicense(config.projectRef))
        }
    }

    /**
     * This inner class gets its output channel once, in the constructor, and reuses it when the
     * build finishes.
     */
    class HintPesdkMissingLicense extends BuildAdapter {
        private StyledTextOutput styledTextOutput

        HintPesdkMissingLicense(Project project) {
            // The factory is an internal Gradle service fetched from the build's service registry;
            // the output is tagged "PESDK" at WARN level.
            styledTextOutput = project.gradle.services.get(StyledTextOutputFactory).create("PESDK", LogLevel.WARN)
        }

        @Override
        void buildFinished(BuildResult result) {
            // The BuildResult is ignored, so the notice is printed whether the build succeeded or
            // failed.
            styledTextOutput.withStyle(StyledTextOutput.Style.Info).println(PESDK_NO_LICENCE)
        }
    }

    /**
     * This class mirrors the PESDK hint, using the VESDK tag and text.
     */
    class HintVesdkMissingLicense extends BuildAdapter {
        private StyledTextOutput styledTextOutput

        HintVesdkMissingLicense(Project project) {
            styledTextOutput = project.gradle.services.get(StyledTextOutputFactory).create("VESDK", LogLevel.WARN)
        }

        @Override
        void buildFinished(BuildResult result) {
            // As with PESDK, this prints on every build finish, regardless of the result.
            styledTextOutput.withStyle(StyledTextOutput.Style.Info).println(VESDK_NO_LICENCE)
        }
    }
}
