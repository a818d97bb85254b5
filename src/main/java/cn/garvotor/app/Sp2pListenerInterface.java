/*
 * Callback that Sp2pListener.notify calls with the event code, on the notifying thread.
 */
package cn.garvotor.app;

/**
 * Receives the events that one page sends to every open page.
 */
public interface Sp2pListenerInterface {
    void onEvent(int eventCode);
}
