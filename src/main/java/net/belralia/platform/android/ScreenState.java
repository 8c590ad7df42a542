package net.belralia.platform.android;

/**
 * Screen states; the order of the constants fixes their ordinals.
 */
enum ScreenState {

    Init,
    Recording,
    Main,
    Playing_Back
}
