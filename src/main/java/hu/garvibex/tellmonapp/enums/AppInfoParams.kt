/*
 * Four device-detail keys: manufacturer, model, brand and Android version.
 */
package hu.garvibex.tellmonapp.enums

enum class AppInfoParams {
    MANUFACTURE,
    MODEL,
    BRAND,
    ANDROID_VERSION,
}
