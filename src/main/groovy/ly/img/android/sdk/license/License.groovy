/*
 * The features granted by a license file from the app's assets, used to pick the auto modules.
 * The file is JSON; the features are the names in its "features" array, matched to Feature
 * ignoring case, e.g. {"features": ["text", "brush"]}. Unknown names are ignored. A license made
 * from a product alone, or from text that is not such JSON, grants no feature.
 */
package ly.img.android.sdk.license

import groovy.json.JsonException
import groovy.json.JsonSlurper

class License {
    protected Set<Feature> features = EnumSet.noneOf(Feature)

    License(Product product) {
    }

    /**
     * With throwOnInvalid, content that is not valid JSON throws instead of granting nothing.
     */
    License(String content, boolean throwOnInvalid) {
        try {
            def json = new JsonSlurper().parseText(content)
            def names = json instanceof Map ? json.features : null
            if (names instanceof List) {
                names.each { name ->
                    Feature feature = Feature.values().find { it.name().equalsIgnoreCase(name.toString()) }
                    if (feature != null) {
                        features.add(feature)
                    }
                }
            }
        } catch (JsonException e) {
            if (throwOnInvalid) {
                throw e
            }
        }
    }

    boolean hasFeature(Feature feature) {
        return features.contains(feature)
    }
}
