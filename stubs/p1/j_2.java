package p1;

// Stand-in for the licence library's checker (shrunk name j_2). The licence server can't be had,
// so every check is refused: f()/checkLicense() answer onUnlicensed() on the main thread, and h()
// releases the checker. No key or setting lets a check pass.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class j_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public j_2(Context context, o_2 policy) {
    }

    public void f(final k_2 callback) {
        handler.post(callback::onUnlicensed);
    }

    public void checkLicense(k_2 callback) {
        f(callback);
    }

    public void h() {
        handler.removeCallbacksAndMessages(null);
    }
}
