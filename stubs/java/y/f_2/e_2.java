// Small stand-in for androidx.core's font-loading callback: LogOrCallbackTask hands it a status code.
package y.f_2;

public interface e_2 {

    void c(int status);
}
