/*
 * Holds product identifier strings, each equal to its own constant's name.
 */
package ly.img.android.sdk

class IMGLYProduct {
    public static String MEDIA_SDK = "MEDIA_SDK"
    public static String PESDK = "PESDK"
    public static String VESDK = "VESDK"
    public static String ANY = "ANY"
}
