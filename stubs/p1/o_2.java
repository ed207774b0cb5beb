package p1;

// Stand-in for the licence library's policy (shrunk name o_2). The licence server can't be had,
// so there is no server answer for it to keep.

import android.content.Context;

public class o_2 {
    public o_2(Context context, a_2 obfuscator) {
    }
}
