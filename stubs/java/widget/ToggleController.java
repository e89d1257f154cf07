// Small stand-in for a library widget type DispatchTask case 5 runs; only setToggled is called.
package widget;

public interface ToggleController {

    void setToggled(boolean toggled);
}
