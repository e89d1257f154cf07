// Small stand-in for androidx.documentfile's tree document: a document Uri in a picked tree, read through DocumentsContract.
package o0;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Reads a tree document through DocumentsContract queries. Here fromTreeUri always starts at the
 * tree's root document, while androidx.documentfile starts at the given document when the Uri
 * already names a document inside the tree.
 */
public final class c extends a_2 {

    public final Context a;
    /** Document Uri within the tree. */
    public final Uri b;

    public c(Context a, Uri b) {
        this.a = a;
        this.b = b;
    }

    /** The root folder of a tree Uri returned by ACTION_OPEN_DOCUMENT_TREE. */
    public static c fromTreeUri(Context context, Uri treeUri) {
        return new c(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }

    @Override
    public a_2 a(String name) {
        try {
            Uri uri = DocumentsContract.createDocument(a.getContentResolver(), b, DocumentsContract.Document.MIME_TYPE_DIR, name);
            return uri != null ? new c(a, uri) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean b() {
        try (Cursor cursor = query(b, DocumentsContract.Document.COLUMN_DOCUMENT_ID)) {
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public a_2 c(String name) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(b, DocumentsContract.getDocumentId(b));
        try (Cursor cursor = query(children, DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) {
                    return new c(a, DocumentsContract.buildDocumentUriUsingTree(b, cursor.getString(0)));
                }
            }
        } catch (Exception e) {
            // An unreadable folder has no children to find.
        }
        return null;
    }

    @Override
    public long e() {
        try (Cursor cursor = query(b, DocumentsContract.Document.COLUMN_SIZE)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private Cursor query(Uri uri, String... columns) {
        ContentResolver resolver = a.getContentResolver();
        return resolver.query(uri, columns, null, null);
    }
}
