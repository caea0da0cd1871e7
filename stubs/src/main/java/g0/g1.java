// Stand-in for AndroidX core's window helper under its shrunk name g1 (AndroidX is not served here):
// a(window, view) gives the insets controller of the window.
package g0;

import android.view.View;
import android.view.Window;

public final class g1 {

    private g1() {
    }

    public static g2_2 a(Window window, View view) {
        return new g2_2(window.getInsetsController());
    }
}
