// Small stand-in for androidx.core's input content info: content committed by an input method, backed by the platform InputContentInfo.
package j0;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class e_2 {

    public final Content a;

    public e_2(InputContentInfo info) {
        this.a = new Content(info);
    }

    public static final class Content {

        public final InputContentInfo info;

        public Content(InputContentInfo info) {
            this.info = info;
        }

        public ClipDescription a() {
            return info.getDescription();
        }

        /** The platform object. */
        public Object b() {
            return info;
        }

        public Uri c() {
            return info.getContentUri();
        }

        public void d() {
            info.requestPermission();
        }

        public Uri e() {
            return info.getLinkUri();
        }
    }
}
