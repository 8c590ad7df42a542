/*
 * Idle, Exporting, Succeeded and Failed have ordinals 0 to 3.
 */
package net.belralia.platform.android;

/**
 * States of the address book export: a new export starts only from Idle.
 */
enum ExportStatus {

    Idle,
    Exporting,
    Succeeded,
    Failed
}
