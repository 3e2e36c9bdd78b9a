/*
 * Stand-in for the obfuscated support library's ViewCompat (android.support.v4.view.z):
 * c(view) asks for a redraw on the next animation frame.
 */
package android.support.v4.view;

import android.view.View;

public class z {

    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
