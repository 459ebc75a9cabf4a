// Stand-in for the EasingInterpolator library (not served by any registry): the easing curves used here.
package com.daasuu.ei;

public enum Ease {
    BACK_IN,
    BACK_OUT
}
