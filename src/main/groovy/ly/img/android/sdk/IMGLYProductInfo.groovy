/*
 * Holds a product's enabled flag and license path, set through Groovy-style configuration methods.
 */
package ly.img.android.sdk

class IMGLYProductInfo {
    protected String product

    Boolean enabled = false
    String licensePath = null

    void enabled(boolean _enabled) {
        this.enabled = _enabled
    }

    /**
     * Alternate spelling that sets the same licensePath field as licensePath().
     */
    @Deprecated
    void licencePath(String _licensePath) {
        this.licensePath = _licensePath
    }

    void licensePath(String _licensePath) {
        this.licensePath = _licensePath
    }
}
