package com.calrelix.hiddenleaf.touch

/** Which pad arrangement to draw. */
enum class TouchLayout {
    MOBILE,
    /**
     * CLASSIC's arrangement is saved in TouchConfig.classicPlaces, apart from places.
     */
    CLASSIC
}
