/*
 * The SDK products a license can be issued for.
 */
package ly.img.android.sdk.license

enum Product {
    PESDK,
    VESDK
}
