// Small stand-in for androidx.core's pre-API-31 content-info builder; this build only runs on SDK 35, so it is the platform one.
package g0.c;

import android.content.ClipData;

public final class c_2 extends a_2 {

    public c_2(ClipData clip, int source) {
        super(clip, source);
    }
}
