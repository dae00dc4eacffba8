package com.elmevex.highlights.camera

/**
 *
 * CameraPosition is enum to define which camera to be used
 */
enum class CameraPosition {
    /**
     * Declaration order fixes the ordinals: BACK is 0 and FRONT is 1.
     */
    BACK,
    FRONT
}
