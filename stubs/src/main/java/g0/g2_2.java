// Stand-in for AndroidX core's insets controller under its shrunk name g2_2 (AndroidX is not served
// here), over the platform WindowInsetsController: a(types) hides those bars, d(behavior) sets the
// system bars behaviour.
package g0;

import android.view.WindowInsetsController;

public final class g2_2 {

    private final WindowInsetsController controller;

    g2_2(WindowInsetsController controller) {
        this.controller = controller;
    }

    public void a(int types) {
        controller.hide(types);
    }

    public void d(int behavior) {
        controller.setSystemBarsBehavior(behavior);
    }
}
