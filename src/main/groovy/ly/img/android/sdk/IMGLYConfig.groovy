/*
 * Reads the IMG.LY plugin settings from a Gradle build script and turns them into Android
 * dependencies, plugins and generated resources. The DSL methods (pesdk, vesdk, version, modules,
 * modulePackage, supportLibVersion and the license path setters) only record settings in
 * per-flavour maps, where the empty-string key stands for all flavours. configure() then walks
 * those maps for each flavour that has module includes. For each one it resolves the SDK version,
 * expands auto modules from license features and closes the module set over EXTRA_DEPENDENCY. It
 * then maps module names to Maven coordinates or local projects and adds Kotlin, annotation
 * processor and support library dependencies. It finishes by writing the package name and license
 * paths as string resources on each build type.
 */
package ly.img.android.sdk

import ly.img.android.sdk.license.Feature
import ly.img.android.sdk.license.License
import ly.img.android.sdk.license.Product

import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

class IMGLYConfig {
    /**
     * Creates the IMGLYProductInfo and IMGLYModules objects that are handed to the DSL actions.
     */
    protected Instantiator instantiator
    protected Project projectRef

    /**
     * Lower bound of the accepted SDK versions; configure() fails the build when a resolved
     * version lies outside FIRST..LATEST.
     */
    protected static String FIRST_SUPPORTED_VERSION
    public static String LATEST_SUPPORTED_VERSION

    protected static String DEFAULT_SUPPORT_LIB_VERSION

    // The versions have to be set before the dependency tables below use them
    static {
        DEFAULT_SUPPORT_LIB_VERSION = "28.0.0"
        LATEST_SUPPORTED_VERSION = "8.3.2"
        FIRST_SUPPORTED_VERSION = "7.0.0"
    }

    /**
     * Set to true by pesdk, vesdk, version, modulePackage and modules; supportLibVersion and
     * useInheritanceDependencies leave it unchanged.
     */
    public boolean isReady = false

    /**
     * Last fallback for the Kotlin stdlib version, used only when neither the buildscript
     * classpath, the flavour dependencies nor an ext kotlin_version property supplies one.
     */
    public static String KOTLIN_VERSION = "1.4.10"

    /**
     * Rewrites old-style coordinates to short module names before anything else sees them, e.g.
     * "ly.img.android.pesdk.assets:font-basic" becomes "assets:font-basic"; the first matching
     * prefix wins.
     */
    public static String[][] LEGACY_MAP_LIST = [
            ["ly.img.android.pesdk:serializer", "backend:serializer"],
            ["ly.img.android.pesdk.operation:", "backend:"],
            ["ly.img.android.pesdk.assets:", "assets:"],
            ["ly.img.android.pesdk.ui.mobile_ui:", "ui:"],
    ]

    /**
     * Maps short module names to Maven coordinates, to which configure appends ":version".
     * "ui:text" at 8.3.2 becomes "ly.img.android.sdk.ui.mobile_ui:text:8.3.2". The specific
     * backend rows must stay above "backend:", so "backend:core" becomes "ly.img.android.sdk:core"
     * rather than an operation artifact.
     */
    public static String[][] MODULE_TO_DEPENDENCY_MAP_LIST = [
            ["backend:serializer", "ly.img.android.sdk:serializer"],
            ["backend:config-loader", "ly.img.android.sdk:config-loader"],
            ["backend:core", "ly.img.android.sdk:core"],

            ["backend:", "ly.img.android.sdk.operation:"],
            ["assets:", "ly.img.android.sdk.assets:"],
            ["ui:", "ly.img.android.sdk.ui.mobile_ui:"]
    ]

    /**
     * Used instead of the Maven table when the version is "source", e.g. "backend:text" becomes
     * the project ":pesdk-backend-text"; a module with no matching prefix aborts the build.
     */
    public static String[][] MODULE_TO_SOURCE_MAP_LIST = [
            ["backend:serializer", ":serializer"],
            ["backend:config-loader", ":config-loader"],
            ["backend:", ":pesdk-backend-"],
            ["assets:", ":pesdk-assets-"],
            ["ui:", ":pesdk-mobile_ui-"]
    ]

    // [module, required module, first version, last version, product]
    public static String[][] EXTRA_DEPENDENCY = [
            [null, "backend:core", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["backend:core", "backend:photo-core", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.PESDK],
            ["backend:core", "backend:video-core", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.VESDK],

            ["backend:text", "backend:abstract-sticker", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["backend:text-design", "backend:abstract-sticker", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["backend:text-design", "assets:font-text-design", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],

            ["backend:sticker", "backend:abstract-sticker", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["backend:sticker-animated", "backend:sticker", "7.3.1", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["backend:sticker-smart", "backend:sticker", "7.4.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["backend:sticker-smart", "backend:text", "7.4.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["backend:sticker-smart", "assets:font-smart-sticker", "7.4.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],

            ["ui:text", "backend:text", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["ui:focus", "backend:focus", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["ui:frame", "backend:frame", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["ui:brush", "backend:brush", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["ui:filter", "backend:filter", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["ui:camera", "backend:camera", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["ui:sticker", "backend:sticker", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["ui:overlay", "backend:overlay", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["ui:adjustment", "backend:adjustment", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["ui:text-design", "backend:text-design", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],

            ["assets:font-basic", "assets:font-smart-sticker", "7.4.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],

            ["ui:core", "ui:all", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["ui:core", "ui:photo-main", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.PESDK],
            ["ui:core", "ui:video-main", "7.0.0", LATEST_SUPPORTED_VERSION, IMGLYProduct.VESDK],

            ["assets:font-basic", "assets:font-shared", "7.6.5", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
            ["assets:font-text-design", "assets:font-shared", "7.6.5", LATEST_SUPPORTED_VERSION, IMGLYProduct.ANY],
    ]

    /**
     * Chosen when neither auto flag is set; being empty, it adds no core or feature modules.
     */
    public static HashMap<Feature, String[]> NO_AUTO_DEPENDENCY = new HashMap<>()

    /**
     * The null key holds modules added without any license check; every other key adds its modules
     * only if a loaded license reports that feature.
     */
    public static HashMap<Feature, String[]> AUTO_UI_DEPENDENCY = new HashMap<>()

    /**
     * Used only when "auto:backend" is requested without "auto:ui", since the UI table takes
     * precedence.
     */
    public static HashMap<Feature, String[]> AUTO_BACKEND_DEPENDENCY = new HashMap<>()

    /**
     * Suffixes joined to a flavour name ("debug" + "Api" gives "debugApi") or lowercased when
     * there is no flavour ("api"); the order decides which configuration getDependencyVersion
     * reports first.
     */
    public static String[] SEARCH_DEPENDENCY_TYPES = ["Api", "Compile", "Implementation"]

    static {

        AUTO_UI_DEPENDENCY.put(null, ["ui:core"])
        // TRIM has a UI module here but no entry in the backend table.
        AUTO_UI_DEPENDENCY.put(Feature.TRIM, ["ui:video-trim"])
        AUTO_UI_DEPENDENCY.put(Feature.TEXT, ["ui:text"])
        AUTO_UI_DEPENDENCY.put(Feature.BRUSH, ["ui:brush"])
        AUTO_UI_DEPENDENCY.put(Feature.FOCUS, ["ui:focus"])
        AUTO_UI_DEPENDENCY.put(Feature.FRAME, ["ui:frame"])
        AUTO_UI_DEPENDENCY.put(Feature.CAMERA, ["ui:camera"])
        AUTO_UI_DEPENDENCY.put(Feature.FILTER, ["ui:filter"])
        AUTO_UI_DEPENDENCY.put(Feature.STICKER, ["ui:sticker"])
        AUTO_UI_DEPENDENCY.put(Feature.OVERLAY, ["ui:overlay"])
        AUTO_UI_DEPENDENCY.put(Feature.TRANSFORM, ["ui:transform"])
        AUTO_UI_DEPENDENCY.put(Feature.ADJUSTMENTS, ["ui:adjustment"])
        AUTO_UI_DEPENDENCY.put(Feature.TEXT_DESIGN, ["ui:text-design"])

        AUTO_BACKEND_DEPENDENCY.put(null, ["backend:core"])
        AUTO_BACKEND_DEPENDENCY.put(Feature.TEXT, ["backend:text"])
        AUTO_BACKEND_DEPENDENCY.put(Feature.BRUSH, ["backend:brush"])
        AUTO_BACKEND_DEPENDENCY.put(Feature.FOCUS, ["backend:focus"])
        AUTO_BACKEND_DEPENDENCY.put(Feature.FRAME, ["backend:frame"])
        AUTO_BACKEND_DEPENDENCY.put(Feature.CAMERA, ["backend:camera"])
        AUTO_BACKEND_DEPENDENCY.put(Feature.FILTER, ["backend:filter"])
        AUTO_BACKEND_DEPENDENCY.put(Feature.STICKER, ["backend:sticker"])
        AUTO_BACKEND_DEPENDENCY.put(Feature.OVERLAY, ["backend:overlay"])
        AUTO_BACKEND_DEPENDENCY.put(Feature.ADJUSTMENTS, ["backend:adjustment"])
        AUTO_BACKEND_DEPENDENCY.put(Feature.TEXT_DESIGN, ["backend:text-design"])
    }

    protected boolean useInheritanceDependencies = false
    /**
     * Stays null until modulePackage is called; configure then reads the package attribute from
     * the main manifest.
     */
    protected String modulePackageName = null

    /**
     * All per-flavour maps use the flavour name as key, with "" meaning the setting for all
     * flavours.
     */
    protected HashMap<String, IMGLYModules> flavourModules = new HashMap<>()
    protected HashMap<String, IMGLYProductInfo> flavourPesdkProduct = new HashMap<>()
    protected HashMap<String, IMGLYProductInfo> flavourVesdkProduct = new HashMap<>()
    /**
     * A value of "source" switches configure from Maven coordinates to local projects.
     */
    protected HashMap<String, String> flavourVersion = new HashMap<>()
    protected HashMap<String, String> flavourSupportLibVersion = new HashMap<>()

    IMGLYConfig(Project projectRef, Instantiator instantiator) {
        this.projectRef = projectRef
        this.instantiator = instantiator
    }


    /**
     * Activate the pesdk mobile SDK product for a flavour.
     * @property projectInfo.enabled       Enable / Disable the pesdk project.
     * @property projectInfo.licensePath   Define the path where the app finds the license for pesdk in the assets.
     */
    public void pesdk(String flavour, Action<IMGLYProductInfo> action) {

        // An existing entry is reused, so several pesdk blocks for the same flavour edit one
        // object; the product is only assigned when the entry is first created.
        IMGLYProductInfo projectInfo = flavourPesdkProduct.get(flavour)

        if (projectInfo == null) {
            projectInfo = instantiator.newInstance(IMGLYProductInfo.class)
            projectInfo.product = IMGLYProduct.PESDK
            flavourPesdkProduct.put(flavour, projectInfo)
        }

        action.execute(projectInfo)

        isReady = true
    }

    /**
     * Activate the vesdk mobile SDK product for a flavour.
     * @property projectInfo.enabled       Enable / Disable the vesdk project.
     * @property projectInfo.licensePath   Define the path where the app finds the license for vesdk in the assets.
     */
    public void vesdk(String flavour, Action<IMGLYProductInfo> action) {
        // Same reuse rule as pesdk, keyed in the separate VESDK map.
        IMGLYProductInfo projectInfo = flavourVesdkProduct.get(flavour)

        if (projectInfo == null) {
            projectInfo = instantiator.newInstance(IMGLYProductInfo.class)
            projectInfo.product = IMGLYProduct.VESDK
            flavourVesdkProduct.put(flavour, projectInfo)
        }

        action.execute(projectInfo)

        isReady = true
    }

    /**
     * Activate the pesdk mobile SDK product for all flavours.
     * @property pesdkInfo.enabled       Enable / Disable the pesdk project.
     * @property pesdkInfo.licensePath   Define the path where the app finds the license for pesdk in the assets.
     */
    public void pesdk(Action<IMGLYProductInfo> action) {
        // Registers under "", the entry that hasPESDK and the build type loop in configure fall
        // back to.
        pesdk("", action)
    }

    /**
     * Activate the vesdk mobile SDK product for all flavours.
     * @property vesdkInfo.enabled       Enable / Disable the vesdk project.
     * @property vesdkInfo.licensePath   Define the path where the app finds the license for vesdk in the assets.
     */
    public void vesdk(Action<IMGLYProductInfo> action) {
        vesdk("", action)
    }

    protected boolean hasPESDK(String flavour = "") {
        // A flavour such as "debug" without its own entry uses the "" entry; with neither present,
        // the product counts as disabled.
        IMGLYProductInfo projectInfo = productInfo(flavourPesdkProduct, flavour)
        return projectInfo != null ? projectInfo.enabled : false
    }

    protected boolean hasVESDK(String flavour = "") {
        // Same fallback rule as hasPESDK, applied to the VESDK map.
        IMGLYProductInfo projectInfo = productInfo(flavourVesdkProduct, flavour)
        return projectInfo != null ? projectInfo.enabled : false
    }

    protected static IMGLYProductInfo productInfo(HashMap<String, IMGLYProductInfo> flavourProduct, String flavour) {
        return flavourProduct.getOrDefault(flavour, flavourProduct.get(""))
    }

    /**
     * Set which version of the IMG.LY core modules to use.
     * @param version the version number like "8.3.2", or "source" to use the source modules.
     */
    public void version(String version, String flavour = "") {
        // Stored as given; it is only validated later, by the range check in configure.
        flavourVersion.put(flavour, version)
        isReady = true
    }

    /**
     * Set which version of the IMG.LY core modules to use.
     * @param version the version number like "8.3.2", or "source" to use the source modules.
     */
    public void setVersion(String version, String flavour = "") {
        this.version(version, flavour)
    }

    /**
     * Get which version of the IMG.LY core modules to get used.
     */
    public String getVersion(String flavour = "") {
        // Looks up only the exact flavour key and otherwise returns LATEST_SUPPORTED_VERSION,
        // whereas configure also tries the "" entry before that default.
        String version = flavourVersion.get(flavour)
        return version != null ? version : LATEST_SUPPORTED_VERSION
    }

    /**
     * If this it set to be <b>true</b>, all modules
     * will get added as <b>api</b> dependency instead of <b>implementation</b>.
     * @Example IMGLYPlugin {
     *              useInheritanceDependencies = true
     *          }
     */
    public void useInheritanceDependencies(boolean useInheritanceDependencies) {
        // Applies to every flavour, because configure reads this single flag when building each
        // dependency configuration name.
        this.useInheritanceDependencies = useInheritanceDependencies
    }

    /**
     * If this it set to be <b>true</b>, all modules
     * will get added as <b>api</b> dependency instead of <b>implementation</b>.
     * @Example IMGLYPlugin {
     *              useInheritanceDependencies = true
     *          }
     */
    public void setUseInheritanceDependencies(boolean useInheritanceDependencies) {
        this.useInheritanceDependencies = useInheritanceDependencies
    }

    public boolean getUseInheritanceDependencies() {
        return useInheritanceDependencies
    }

    /**
     * Define the main package of the app project in which the plugin should run.
     * Default is the package from <code>android.sourceSets.main.manifest.srcFile</code>.
     * @Example IMGLYPlugin {
     *              modulePackage 'com.example.app'
     *          }
     */
    public void modulePackage(String packageName) {
        // The name also feeds the annotation processor arguments, the BuildConfig text and the
        // PACKAGE__ resource.
        this.modulePackageName = packageName
        isReady = true
    }

    /**
     * Define the main package of the app project in which the plugin should run.
     * Default is the package from <code>android.sourceSets.main.manifest.srcFile</code>.
     * @Example IMGLYPlugin {
     *              modulePackage = 'com.example.app'
     *          }
     */
    public void setModulePackage(String packageName) {
        modulePackage(packageName)
    }

    public void supportLibVersion(String version, String flavour = "") {
        // Used by configure with the fallback chain flavour entry, then "", then
        // DEFAULT_SUPPORT_LIB_VERSION.
        flavourSupportLibVersion.put(flavour, version)
    }

    public void setSupportLibVersion(String version, String flavour = "") {
        supportLibVersion(version, flavour)
    }

    public void modules(String flavour, Action<IMGLYModules> action) {
        // As with products, one IMGLYModules instance per flavour is reused across calls, and it
        // records its own flavour name.
        IMGLYModules projectInfo = flavourModules.get(flavour)

        if (projectInfo == null) {
            projectInfo = instantiator.newInstance(IMGLYModules.class)
            projectInfo.flavour = flavour
            flavourModules.put(flavour, projectInfo)
        }

        action.execute(projectInfo)

        isReady = true
    }

    public void modules(Action<IMGLYModules> action) {
        modules("", action)
    }

    /**
     * A path within the asset folder where to find
     * the licence to activate VESDK.
     */
    @Deprecated
    public void vesdkLicencePath(final String vesdkLicencePath) {
        // Goes through vesdk under the "" key, so it enables VESDK and sets its path for all
        // flavours.
        vesdk {
            it.enabled true
            it.licensePath vesdkLicencePath
        }
    }

    /**
     * A path within the asset folder where to find
     * the licence to activate PESDK.
     */
    @Deprecated
    public void pesdkLicencePath(final String pesdkLicencePath) {
        pesdk {
            it.enabled true
            it.licensePath pesdkLicencePath
        }
    }

    @Deprecated
    public void setPesdkLicencePath(final String pesdkLicencePath) {
        // The deprecated spelling only forwards to the current one.
        pesdkLicensePath(pesdkLicencePath)
    }

    @Deprecated
    public void setVesdkLicencePath(final String vesdkLicencePath) {
        vesdkLicensePath(vesdkLicencePath)
    }

    @Deprecated
    public String getPesdkLicencePath(String flavour = "") {
        // Reads only the exact flavour key; the safe navigation yields null when no PESDK entry
        // was registered for it.
        return flavourPesdkProduct.get(flavour)?.licensePath
    }

    @Deprecated
    public String getVesdkLicencePath(String flavour = "") {
        return flavourVesdkProduct.get(flavour)?.licensePath
    }

    /**
     * A path within the asset folder where to find
     * the licence to activate VESDK.
     */
    public void vesdkLicensePath(final String vesdkLicencePath) {
        // Same effect as the deprecated vesdkLicencePath: it enables VESDK for all flavours with
        // this asset path.
        vesdk {
            it.enabled true
            it.licensePath vesdkLicencePath
        }
    }

    /**
     * A path within the asset folder where to find
     * the licence to activate PESDK.
     */
    public void pesdkLicensePath(final String pesdkLicencePath) {
        pesdk {
            it.enabled true
            it.licensePath pesdkLicencePath
        }
    }

    public void setPesdkLicensePath(final String pesdkLicencePath) {
        pesdkLicensePath(pesdkLicencePath)
    }

    public void setVesdkLicensePath(final String vesdkLicencePath) {
        vesdkLicensePath(vesdkLicencePath)
    }

    /**
     * Also the getter behind the pesdkLicensePath property, so a plain property read resolves it
     * with the "" flavour.
     */
    public String getPesdkLicensePath(String flavour = "") {
        return flavourPesdkProduct.get(flavour)?.licensePath
    }

    public String getVesdkLicensePath(String flavour = "") {
        return flavourVesdkProduct.get(flavour)?.licensePath
    }

    /**
     * The package name must be known before configureAndroid runs, because the BuildConfig text it
     * writes embeds that package.
     */
    public void configure() {

        if (modulePackageName == null) {
            // Parses the main manifest file named by the Android extension and takes its package
            // attribute.
            def manifest = new XmlSlurper().parse(projectRef.android.sourceSets.main.manifest.srcFile)
            modulePackageName = manifest.@package.text()
        }

        configureAndroid(projectRef)

        println("Enable IMGLY plugin for package: " + modulePackageName)

        // Every build type gets the module package as a string resource, independent of flavour
        // settings.
        projectRef.android.buildTypes.each { buildType ->
            buildType.resValue 'string', 'imgly_pesdk_module_package', modulePackageName
        }


        // Merges the include maps of all modules blocks; a later block with the same flavour key
        // replaces the earlier list, and flavours absent from every block get none of the
        // dependencies added below.
        HashMap allFlavourInclude = new HashMap()
        flavourModules.each {
            allFlavourInclude.putAll(it.value.flavourIncludes)
        }

        allFlavourInclude.each { flavour ->
            String supportLibVersion = flavourSupportLibVersion.get(flavour.key)
            if (supportLibVersion == null)
                supportLibVersion = flavourSupportLibVersion.get("")
            if (supportLibVersion == null)
                supportLibVersion = DEFAULT_SUPPORT_LIB_VERSION

            String version = flavourVersion.get(flavour.key)
            if (version == null)
                version = flavourVersion.get("")
            if (version == null)
                version = LATEST_SUPPORTED_VERSION

            // "6.5.0" converts to 6005000, below 7000000 for "7.0.0", so the build stops; "source"
            // converts as the latest version and passes.
            if (!checkIsInVersionRange(version, FIRST_SUPPORTED_VERSION, LATEST_SUPPORTED_VERSION)) {
                throw new GradleException("The IMGLYPlugin do not support version $version, please update the plugin version")
            }

            // With the flag off and flavour "debug" this yields "debugImplementation"; for "" it
            // stays "implementation".
            String dependencyType = buildDependencyType(useInheritanceDependencies ? "api" : "implementation", flavour.key)


            Boolean addAutoUIDependencies = false
            Boolean addAutoBackendDependencies = false

            HashSet<String> updatedDependencies = new HashSet<>()

            // Inside each, return true only ends the work for this element; the auto markers are
            // recorded as flags and never added as modules.
            flavour.value.each { value ->
                // Add auto UI dependency
                if ("auto:ui" == value.toLowerCase()) {
                    addAutoUIDependencies = true
                    return true
                }

                // Add auto backend dependency
                if ("auto:backend" == value.toLowerCase()) {
                    addAutoBackendDependencies = true
                    return true
                }

                // Legacy names are rewritten before being added, so an old and a new spelling of
                // the same module collapse into one HashSet entry.
                for (String[] sourceMap in LEGACY_MAP_LIST) {
                    if (value.startsWith(sourceMap[0])) {
                        value = value.replace(sourceMap[0], sourceMap[1])
                        break
                    }
                }

                return updatedDependencies.add(value)
            }

            List<License> licenses = new ArrayList<>()
            // License files are read only when an auto mode is requested, because only the feature
            // lookups below use them. The path comes from the entry hasPESDK/hasVESDK read.
            if (addAutoUIDependencies || addAutoBackendDependencies) {
                if (hasPESDK(flavour.key)) {
                    licenses.add(getLicense(Product.PESDK, productInfo(flavourPesdkProduct, flavour.key)?.licensePath))
                }
                if (hasVESDK(flavour.key)) {
                    licenses.add(getLicense(Product.VESDK, productInfo(flavourVesdkProduct, flavour.key)?.licensePath))
                }
            }

            // If both markers are present the UI table wins; backend modules then come in through
            // the EXTRA_DEPENDENCY closure below.
            HashMap<Feature, String[]> autoDependencyList =
                    addAutoUIDependencies ? AUTO_UI_DEPENDENCY :
                            (addAutoBackendDependencies ? AUTO_BACKEND_DEPENDENCY : NO_AUTO_DEPENDENCY)

            // Modules under the null key are added whatever the licenses say.
            String[] coreDependency = autoDependencyList.get(null)
            if (coreDependency != null) {
                for (autoDependency in coreDependency) {
                    updatedDependencies.add(autoDependency)
                }
            }

            // A feature's modules are added if any loaded license reports the feature; with no
            // licenses loaded, only the null-key modules remain.
            autoDependencyList.each { autoDepEntry ->
                for (license in licenses) {
                    if (license.hasFeature(autoDepEntry.key)) {
                        for (autoDependency in autoDepEntry.value) {
                            updatedDependencies.add(autoDependency)
                        }
                    }
                }
            }

            Boolean depended = true

            // Repeat until no further required module gets added
            while (depended) {
                // Each pass adds the required modules of everything already in the set. For
                // "ui:text" at 8.3.2, the first pass adds "backend:text", the second adds
                // "backend:abstract-sticker", and the third adds nothing, which ends the loop.
                depended = false
                // New modules go into a copy, so the set being iterated is not modified during the
                // pass.
                HashSet extendedDependencies = new HashSet<>(updatedDependencies)
                updatedDependencies.each { value ->
                    for (String[] extraDependency in EXTRA_DEPENDENCY) {

                        // A row applies when its module is present, the version lies in its range
                        // and the product matches: ANY always, PESDK or VESDK when that product is
                        // enabled, MEDIA_SDK only when both are.
                        if (extraDependency[0] != null && extraDependency[0] == value
                                && checkIsInVersionRange(version, extraDependency[2], extraDependency[3])
                                && (
                                extraDependency[4] == IMGLYProduct.ANY ||
                                        (extraDependency[4] == IMGLYProduct.PESDK && hasPESDK(flavour.key)) ||
                                        (extraDependency[4] == IMGLYProduct.VESDK && hasVESDK(flavour.key)) ||
                                        (extraDependency[4] == IMGLYProduct.MEDIA_SDK && hasPESDK(flavour.key) && hasVESDK(flavour.key))
                        )
                        ) {
                            // Because of short-circuiting, once depended is true, later rows in
                            // this pass are not added; the loop runs again and adds them in the
                            // next pass.
                            depended = depended || extendedDependencies.add(extraDependency[1])
                        }
                    }
                }
                // The copy becomes the set for the next pass, or the final set once a pass adds
                // nothing.
                updatedDependencies = extendedDependencies
            }

            updatedDependencies.each { value ->
                if ("source" == version) {
                    String moduleName = null

                    // The first prefix that matches decides the project name, so the more specific
                    // rows must stay above the general ones.
                    for (String[] sourceMap in MODULE_TO_SOURCE_MAP_LIST) {
                        try {
                            if (value.startsWith(sourceMap[0])) {
                                moduleName = value.replace(sourceMap[0], sourceMap[1])
                                break
                            }
                        } catch (Exception e) {
                            // Wraps the error together with the module and the prefix being
                            // tested.
                            throw new GradleException("Exception while test " + value + " startWith " + sourceMap[0], e)
                        }
                    }

                    if (moduleName == null) {
                        throw new GradleException("Unknown source package " + value)
                    }
                    return projectRef.dependencies.add(dependencyType, projectRef.project(moduleName))
                } else {
                    String moduleName = null


                    for (String[] sourceMap in MODULE_TO_DEPENDENCY_MAP_LIST) {
                        if (value.startsWith(sourceMap[0])) {
                            moduleName = value.replace(sourceMap[0], sourceMap[1])
                            break
                        }
                    }

                    if (moduleName == null) {
                        throw new GradleException("Unknown sdk package " + value)
                    }
                    return projectRef.dependencies.add(dependencyType, "$moduleName:$version")
                }
            }

            // Kotlin is detected through any dependency in the org.jetbrains.kotlin group in this
            // flavour's Api, Compile or Implementation configuration, and through plugin class
            // names.
            boolean foundKotlinDependency = hasDependency("org.jetbrains.kotlin", flavour.key)
            boolean foundKotlinPlugin = hasPlugin("org.jetbrains.kotlin.gradle.plugin.Kotlin")
            boolean foundKotlinKaptPlugin = hasPlugin("org.jetbrains.kotlin.gradle.internal.Kapt")

            println("foundKotlinDependency " + foundKotlinDependency)
            println("foundKotlinKaptPlugin " + foundKotlinKaptPlugin)

            // Version precedence: the kotlin-gradle-plugin on the root or project buildscript
            // classpath, then any Kotlin-group dependency of the flavour, then an ext
            // kotlin_version on the project or root project, then KOTLIN_VERSION.
            String kotlin_version = getBuildScriptDependencyVersion("org.jetbrains.kotlin", "kotlin-gradle-plugin")

            if (kotlin_version == null) {
                kotlin_version = getDependencyVersion("org.jetbrains.kotlin", flavour.key)

                if (kotlin_version == null) {

                    if (projectRef.ext.properties.containsKey("kotlin_version")) {
                        kotlin_version = projectRef.ext.properties.kotlin_version
                    } else if (projectRef.rootProject.ext.properties.containsKey("kotlin_version")) {
                        kotlin_version = projectRef.rootProject.ext.properties.kotlin_version
                    } else {
                        kotlin_version = KOTLIN_VERSION
                    }
                }
            }

            if (!foundKotlinDependency) {
                println("Kotlin lib added: " + kotlin_version)

                // Added only when no Kotlin-group dependency was found, so a stdlib the app
                // already declares is not added a second time.
                projectRef.dependencies.add(dependencyType, "org.jetbrains.kotlin:kotlin-stdlib-jdk7:$kotlin_version")
            }

            if (!foundKotlinPlugin) {
                projectRef.plugins.apply('kotlin-android')
                // Marked as found so the kapt step below treats Kotlin as present.
                foundKotlinPlugin = true
            }

            // Add after apply kotlin-android
            if (foundKotlinPlugin && !foundKotlinKaptPlugin) {
                projectRef.plugins.apply('kotlin-kapt')
                foundKotlinKaptPlugin = true
            }


            // A source build wires the core, annotations and processor projects directly; any
            // other version uses the published artifacts with the same version.
            if ("source" == version) {
                projectRef.dependencies.add(dependencyType, projectRef.project(":pesdk-backend-core"))
                projectRef.dependencies.add(dependencyType, projectRef.project(":annotations"))
                addAnnotationProcessor(flavour.key, foundKotlinKaptPlugin,
                        projectRef.project(":processor"))

            } else {
                projectRef.dependencies.add(dependencyType, "ly.img.android.sdk:build-annotations:$version")
                projectRef.dependencies.add(dependencyType, "ly.img.android.sdk:core:$version")
                // Kapt is used as the processor configuration when its plugin is present, which it
                // now always is after the step above.
                addAnnotationProcessor(flavour.key, foundKotlinKaptPlugin,
                        "ly.img.android.sdk:build-processor:$version")
            }

            // These support libraries share one version, resolved from the flavour, "" or default
            // chain above.
            projectRef.dependencies.add(dependencyType, "com.android.support:support-v4:$supportLibVersion")
            projectRef.dependencies.add(dependencyType, "com.android.support:recyclerview-v7:$supportLibVersion")
            projectRef.dependencies.add(dependencyType, "com.android.support:support-core-utils:$supportLibVersion")
            projectRef.dependencies.add(dependencyType, "com.android.support:support-annotations:$supportLibVersion")
            return projectRef.dependencies.add(dependencyType, "com.android.support:support-vector-drawable:$supportLibVersion")
        }

        // Product entries are matched against build type names, falling back to the "" entry.
        projectRef.android.buildTypes.each { buildType ->
            String flavour = buildType.name
            IMGLYProductInfo pesdkProductInfo = flavourPesdkProduct.get(flavour, flavourPesdkProduct.get(""))
            IMGLYProductInfo vesdkProductInfo = flavourVesdkProduct.get(flavour, flavourVesdkProduct.get(""))

            if (pesdkProductInfo != null && pesdkProductInfo.enabled) {
                // An enabled product with no path still gets the resource, holding an empty
                // string.
                buildType.resValue 'string', 'imgly_pesdk_license_path',
                        pesdkProductInfo.licensePath != null ? pesdkProductInfo.licensePath : ""
            }

            if (vesdkProductInfo != null && vesdkProductInfo.enabled) {
                buildType.resValue 'string', 'imgly_vesdk_license_path',
                        vesdkProductInfo.licensePath != null ? vesdkProductInfo.licensePath : ""
            }

            // Writes an empty marker resource; for package "com.my_app" its name is
            // "PACKAGE__com.myUapp".
            return buildType.resValue('string',
                    'PACKAGE__' + modulePackageName.replace("_", "U"), "")
        }
    }

    /**
     * Returns the first existing file in the order of the main asset source directories, or null
     * when none has the path.
     */
    File findAsset(String path) {
        for (String dir in projectRef.android.sourceSets.main.assets.srcDirs) {
            File file = new File(dir, path)
            if (file.exists()) {
                return file
            }
        }
        return null
    }

    /**
     * A null or empty path, or a path not found among the assets, yields License(product);
     * otherwise the license is built from the file text.
     */
    License getLicense(Product product, String path) {
        if (path == null || path.empty) {
            return new License(product)
        }
        File licenseFile = findAsset(path)
        String content = licenseFile?.text

        if (content != null) {
            return new License(content, false)
        } else {
            return new License(product)
        }
    }

    /**
     * Passes the final package and the AndroidX flag to the processor, through javac options and
     * also through kapt when it is used.
     */
    protected void addAnnotationProcessor(String flavour, boolean useKapt, dep) {

        // A missing android.useAndroidX property counts as "false", so the argument becomes "0".
        boolean useAndroidX = "true" == (projectRef.findProperty("android.useAndroidX") ?: "false").toString()

        def args = ["finalPackage": modulePackageName,
                    "useAndroidX" : (useAndroidX ? "1" : "0")]
        // An empty flavour configures defaultConfig; any other flavour is looked up as a build
        // type name.
        def flavourConfig = flavour.isEmpty() ? projectRef.android.defaultConfig : projectRef.android.buildTypes[flavour]

        flavourConfig.javaCompileOptions {
            annotationProcessorOptions {
                // Using += merges these arguments with the ones already configured instead of
                // replacing them.
                arguments += args
            }
        }

        if (useKapt) {
            // Builds names such as "debugKapt" or plain "kapt", following the same rule as the
            // other configurations.
            projectRef.dependencies.add(buildDependencyType("kapt", flavour), dep)
            projectRef.kapt.correctErrorTypes = false
            projectRef.kapt.arguments {
                args.each { key, value ->
                    arg(key, value)
                }
            }
        } else {
            projectRef.dependencies.add(buildDependencyType("annotationProcessor", flavour), dep)
        }
    }

    /**
     * ("kapt", "debug") gives "debugKapt", and ("api", "") gives "api" unchanged.
     */
    protected static String buildDependencyType(String type, String flavour) {
        return "" == flavour ? type :
                "${flavour}${type.substring(0, 1).toUpperCase() + type.substring(1)}"
    }

    String getBuildScriptDependencyVersion(String group, String name) {
        String version = null

        // The root project's buildscript classpath is searched first; the project's own classpath
        // is searched only if the root has no match.
        def dependencies = projectRef.rootProject.buildscript.configurations["classpath"].allDependencies

        dependencies.find { dependency ->
            if (dependency.group == group && dependency.name == name) {
                version = dependency.version
                return true
            }
            return false
        }

        if (version == null) {
            dependencies = projectRef.buildscript.configurations["classpath"].allDependencies
            dependencies.find { dependency ->
                if (dependency.group == group && dependency.name == name) {
                    version = dependency.version
                    return true
                }
                return false
            }
        }

        return version
    }


    String getDependencyVersion(String group, String flavour) {
        String version = null
        // The first configuration that exists and holds a dependency from the group decides the
        // version; matching is by group only, so any Kotlin artifact counts.
        for (String s in SEARCH_DEPENDENCY_TYPES) {
            if (version != null) {
                break
            }

            // With a flavour the suffix keeps its capital letter ("debugImplementation"); without
            // one it is lowercased ("implementation").
            def configName = flavour.isEmpty() ? s.toLowerCase() : flavour + s
            def config = projectRef.configurations.findByName(configName)

            if (config != null) {

                config.allDependencies.find { dependency ->
                    if (dependency.group == group) {
                        version = dependency.version
                        return true
                    }
                    return false
                }
            }
        }
        return version
    }

    boolean hasDependency(String group, String flavour) {
        def foundDependency = false
        // Unlike getDependencyVersion, this checks every configuration type; any single match
        // makes the result true.
        for (String s in SEARCH_DEPENDENCY_TYPES) {

            def configName = flavour.isEmpty() ? s.toLowerCase() : flavour + s
            def config = projectRef.configurations.findByName(configName)
            if (config != null) {
                config.allDependencies.find { dependency ->
                    if (dependency.group == group) {
                        return foundDependency = true
                    }
                    return false
                }
            }
        }
        return foundDependency
    }

    boolean hasPlugin(String name) {
        Boolean pluginFound = false
        projectRef.getPlugins().find { plugin ->
            if (plugin.getClass().toString().startsWith("class $name")) {
                return pluginFound = true
            }
            return false
        }
        return pluginFound
    }

    /**
     * For "7.3.1" in the range "7.0.0".."8.3.2": 7003001 is at least 7000000 and at most 8003002,
     * so the result is true.
     */
    static boolean checkIsInVersionRange(String version, String startVersion, String endVersion) {
        int checkVersion = convertToVersionNumber(version)
        return (checkVersion >= convertToVersionNumber(startVersion)) && (checkVersion <= convertToVersionNumber(endVersion))
    }

    // Missing or "+" segments count as the highest value of their segment
    static int convertToVersionNumber(String version) {
        // "source" and null are compared as the latest supported version, so source builds pass
        // every range check.
        if (version == "source" || version == null) {
            version = LATEST_SUPPORTED_VERSION
        }
        // Anything from the first "-" on is dropped, so "8.3.2-beta" compares like "8.3.2".
        String[] semSegments = version.substring(0, version.indexOf("-") != -1 ? version.indexOf("-") : version.length()).split("[.]")
        // Major counts in millions, minor in thousands, so "8.3.2" gives 8003002 and "7" gives
        // 7999999. A "+" major gives 2146482649, and with "+" minor and patch the total is
        // 2147482648, which still fits in an int.
        int major = (semSegments.length > 0 && semSegments[0] != "+") ? Integer.parseInt(semSegments[0]) * 1000000 : Integer.MAX_VALUE - 999999 - 999
        int minor = (semSegments.length > 1 && semSegments[1] != "+") ? Integer.parseInt(semSegments[1]) * 1000 : 999999 - 999
        int patch = (semSegments.length > 2 && semSegments[2] != "+") ? Integer.parseInt(semSegments[2]) : 999
        return major + minor + patch
    }

    void configureAndroid(Project projectRef) {
        // These settings go on defaultConfig and so apply to every build type.
        projectRef.android.defaultConfig.renderscriptTargetApi = 28
        projectRef.android.defaultConfig.renderscriptSupportModeEnabled(false)
        projectRef.android.defaultConfig.vectorDrawables.useSupportLibrary = true

        // The value ends the generated boolean field with "true;", and the rest becomes a nested
        // class inside the generated BuildConfig. That class carries the StateEvents annotation
        // and extends IMGLYEvents in the module package, so the package must already be resolved
        // when this runs.
        projectRef.android.defaultConfig.buildConfigField('boolean', 'IMGLY_ENABLED', """true;

@ly.img.android.pesdk.annotations.StateEvents private static class IMGLY_PROCESSOR_INIT extends ${modulePackageName}.IMGLYEvents {IMGLY_PROCESSOR_INIT(){super(null);}}""")

    }
}
