// Small stand-in for androidx.documentfile's DocumentFile: a file or folder in a storage tree.
package o0;

public abstract class a_2 {

    /** Creates the sub-folder name; null when that fails. */
    public abstract a_2 a(String name);

    /** Whether the document exists. */
    public abstract boolean b();

    /** Finds the child called name; null when there is none. */
    public abstract a_2 c(String name);

    /** Size in bytes, 0 when unknown. */
    public abstract long e();
}
