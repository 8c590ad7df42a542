/*
 * Init, Recording, Main and Playing_Back have ordinals 0 to 3.
 */
package net.belralia.platform.android;

/**
 * AudioCaptureActivity's states; the order of the constants fixes their ordinals.
 */
enum CaptureState {

    Init,
    Recording,
    Main,
    Playing_Back
}
