// Small stand-in for a library widget type b_2 case 5 runs; only setToggled is called.
package widget;

public interface ToggleController {

    void setToggled(boolean toggled);
}
