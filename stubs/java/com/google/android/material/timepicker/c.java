// Small stand-in for a material timepicker type b_2 case 7 runs; only its k() is called.
package com.google.android.material.timepicker;

public interface c {

    void k();
}
