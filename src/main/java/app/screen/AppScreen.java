/*
 * A screen base with an event signal, a start hook that does nothing by default, and a readiness
 * check each subclass must supply.
 */
package app.screen;

import rs.core.event.Signal;

import view.ScreenBase;

public abstract class AppScreen extends ScreenBase {
    public final Signal events = new Signal();

    public void start() {}

    public abstract boolean isReady();
}
