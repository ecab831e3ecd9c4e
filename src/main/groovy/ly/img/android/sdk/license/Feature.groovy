/*
 * The editor features a license can grant; IMGLYConfig maps each one to its auto modules.
 */
package ly.img.android.sdk.license

enum Feature {
    TRIM,
    TEXT,
    BRUSH,
    FOCUS,
    FRAME,
    CAMERA,
    FILTER,
    STICKER,
    OVERLAY,
    TRANSFORM,
    ADJUSTMENTS,
    TEXT_DESIGN
}
