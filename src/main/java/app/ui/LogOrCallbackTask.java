/*
 * Either writes a log line or calls back a y.f_2.e_2 object with a status value, chosen by kind.
 */
package app.ui;

public final class LogOrCallbackTask implements Runnable {

    public final int kind;

    public final int priority;
    public final Object payload;

    /**
     * Kinds 0 and 1 behave the same: the text is logged, with the first flag true when priority is
     * 15 or less.
     */
    public LogOrCallbackTask(int priority, int kind, String text) {

        this.kind = kind;
        this.priority = priority;
        this.payload = text;
    }

    /**
     * Fixes kind 2 and stores the status in priority, which run passes to c.
     */
    public LogOrCallbackTask(y.f_2.e_2 callback, int status) {

        this.kind = 2;
        this.payload = callback;
        this.priority = status;
    }

    @Override
    public final void run() {

        switch (this.kind) {

            case 0: {
                int priority = this.priority;
                String text = (String)this.payload;

                AppLog.writeLog(priority <= 15 ? true : false, true, text);
                break;
            }
            case 1: {
                int priority = this.priority;
                String text = (String)this.payload;

                AppLog.writeLog(priority <= 15 ? true : false, true, text);
                break;
            }
            default: {
                ((y.f_2.e_2)this.payload).c(this.priority);
                break;
            }
        }
    }
}
