/*
 * Groups module names into lists keyed by flavour, creating each flavour's list on first include.
 */
package ly.img.android.sdk

class IMGLYModules {
    String flavour = ""
    final HashMap<String, List<String>> flavourIncludes = new HashMap<>()

    // Without an explicit flavour, the module is registered for the current one
    void include(String includeModule, String _flavour = flavour) {
        List includes = flavourIncludes.get(_flavour)
        if (includes == null) {
            includes = new ArrayList()
            flavourIncludes.put(_flavour, includes)
        }

        // Duplicates are kept, so including the same module twice lists it twice.
        includes.add(includeModule)
    }
}
