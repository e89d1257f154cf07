// Small stand-in for an emoji2 type b_2 case 3 runs; only its c() is called.
package androidx.emoji2.text.l_2;

public interface b_2 {

    void c();
}
