// Small stand-in for androidx.core's content-info builder, over the platform ContentInfo.Builder.
package g0.c;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

/**
 * Builds the bare platform ContentInfo, where androidx.core's builder wraps it in a
 * ContentInfoCompat.
 */
public class a_2 implements b_2 {

    private final ContentInfo.Builder builder;

    public a_2(ClipData clip, int source) {
        builder = new ContentInfo.Builder(clip, source);
    }

    @Override
    public void a(Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    @Override
    public void setExtras(Bundle extras) {
        builder.setExtras(extras);
    }

    @Override
    public Object build() {
        return builder.build();
    }
}
