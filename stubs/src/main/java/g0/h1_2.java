// Stand-in for AndroidX core's window insets class under its shrunk name h1_2 (AndroidX is not
// served here); its nested p_2 stands for the insets types, and d() is the status bars' type.
package g0;

import android.view.WindowInsets;

public final class h1_2 {

    private h1_2() {
    }

    public static final class p_2 {

        private p_2() {
        }

        public static int d() {
            return WindowInsets.Type.statusBars();
        }
    }
}
