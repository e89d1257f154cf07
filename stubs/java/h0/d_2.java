// Small stand-in for an androidx.core listener type that ResultCallbackAdapter declares; no member of it is called.
package h0;

public interface d_2 {
}
