/*
 * Migrates an app's sources from the version 6 events, enum constants nested in each settings
 * class (TransformSettings.Event.ASPECT), to the version 7 string events declared by the generated
 * IMGLYEvents class ("TransformSettings.ASPECT"). Walks the .java and .kt files under the build's
 * root directory, skipping build folders, and rewrites only the files that hold such references.
 */
package ly.img.android.sdk.migrations

import groovy.io.FileType
import groovy.io.FileVisitResult

class AutoMigrateEvents {

    /**
     * Matches a legacy reference, capturing the settings class and the event name.
     */
    protected static final String LEGACY_EVENT = /\b([A-Z]\w*)\.Event\.([A-Z][A-Z0-9_]*)\b/

    static void replaceLegacyEvents() {
        File rootDir = new File(System.getProperty("user.dir"))
        int total = 0

        rootDir.traverse(type: FileType.FILES, nameFilter: ~/.*\.(java|kt)/, preDir: { it.name == "build" ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE }) { file ->
            String content = file.getText("UTF-8")
            int count = (content =~ LEGACY_EVENT).size()
            if (count > 0) {
                file.setText(content.replaceAll(LEGACY_EVENT, '"$1.$2"'), "UTF-8")
                println("Migrated $count legacy events in $file")
                total += count
            }
        }

        println("Migrated $total legacy events in total")
    }
}
