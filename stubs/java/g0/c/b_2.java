// Small stand-in for androidx.core's content-info builder: what InputEventAdapter fills.
package g0.c;

import android.net.Uri;
import android.os.Bundle;

public interface b_2 {

    void a(Uri linkUri);

    void setExtras(Bundle extras);

    /** The content, as g0.x_2.g takes it. */
    Object build();
}
