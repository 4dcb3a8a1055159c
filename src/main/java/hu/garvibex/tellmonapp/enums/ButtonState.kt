/*
 * Three button states: gone, left visible or right visible.
 */
package hu.garvibex.tellmonapp.enums

enum class ButtonState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
