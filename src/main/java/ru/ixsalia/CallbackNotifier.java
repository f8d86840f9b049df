package ru.ixsalia;

import ru.ixsalia.interfaces.CallBackInterface;

/**
 * Forwards each call to the interface given at construction.
 */
public class CallbackNotifier {

    private CallBackInterface cbi;

    public CallbackNotifier(CallBackInterface cbi) {
        this.cbi = cbi;
    }

    /**
     * cbi must be non-null.
     */
    public void doCall() {
        cbi.notifyRecieved();
    }

    public void doCall2() {
        cbi.notifyRecieved2();
    }
}
