// Small stand-in for an appcompat widget type b_2 case 1 runs; only its a() is called.
package androidx.appcompat.widget;

public interface j1_2 {

    void a();
}
