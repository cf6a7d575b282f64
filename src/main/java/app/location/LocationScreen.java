/*
 * Shows the current location's name in a text label and hides the label when the timer ticks. The
 * constructor subscribes to the location's change signal and to the timer's tick. A change that
 * brings a new name sets the text, shows and restyles the label, and restarts the timer. Each
 * change that gets past the checks ends by updating the host. doDispose removes both listeners and
 * disposes the timer.
 */
package app.location;

import app.time.CountDownTimer;

import label.TextLabel;
import label.TextLabelFactory;

import layout.DefaultLayout;
import layout.Layout;

import location.Location;

import rs.core.event.Event;
import rs.core.event.EventListener;
import rs.lib.mp.ui.Container;

import util.Equality;

import view.StyleSheet;

public class LocationScreen extends Container {
    private LocationHost host;
    public TextLabel content;
    private CountDownTimer timer;
    /**
     * Any tick hides the label; because each new name restarts the timer, the label stays up for a
     * full countdown after the latest change.
     */
    private final EventListener tickListener = new EventListener() {
        @Override
        public void onEvent(Object value) {
            this.onTick((CountDownTimer) value);
        }

        public void onTick(CountDownTimer value) {
            content.setVisible(false);
        }
    };

    private EventListener locationListener = new EventListener() {
        @Override
        public void onEvent(Object value) {
            this.onLocationChange((Event) value);
        }

        public void onLocationChange(Event event) {
            // The location is read from the host's reference at each event rather than being kept
            // from construction.
            Location location = host.model.locationRef.get();
            location.getId();
            // While the render context is lost, the event is dropped before the label is touched
            // and before host.update() is called.
            if (getStage().getRenderer().isContextLost()) {
                return;
            }
            // A location without info is treated as a broken state and raises an exception that
            // names both its id and its resolved id.
            if (location.getInfo() == null) {
                throw new RuntimeException("locataion.getInfo() is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
            }
            String name = location.getInfo().getName();
            // Only a different name refreshes the label and restarts the timer; a repeated name
            // leaves both as they are but still updates the host.
            if (!Equality.areEqual(content.getText(), name)) {
                content.setText(name);
                content.setVisible(true);
                applyColorAndAlpha();
                invalidate();
                // Stopping before starting makes the countdown begin again instead of carrying on
                // from an earlier name.
                timer.stop();
                timer.start();
            }
            host.update();
        }
    };

    public LocationScreen(LocationHost host) {
        super(createLayout());
        this.host = host;
        // The label uses the stage's main font and starts empty, so the first non-empty location
        // name always counts as a change.
        TextLabel label = TextLabelFactory.INSTANCE.create(host.getStage().getStyle().getFonts().getMain());
        this.content = label;
        label.setText("");
        this.addChild(this.content);
        this.timer = new CountDownTimer(2000L, 1);
        this.timer.onTick.add(this.tickListener);
        // Subscribes to the location present at construction; doDispose unsubscribes from whatever
        // location the reference holds at that time.
        host.model.locationRef.get().onChange.add(this.locationListener);
    }

    private static Layout createLayout() {
        return new DefaultLayout();
    }

    private void applyColorAndAlpha() {
        // Without a stage no style sheet is available, so colour and alpha stay unchanged.
        if (this.getStage() == null) {
            return;
        }
        StyleSheet style = this.getStage().getStyle();
        int color = style.getInt("color");
        float alpha = style.getFloat("alpha");
        this.content.setColor(color);
        this.content.setAlpha(alpha);
    }

    @Override
    protected void doDispose() {
        this.host.model.locationRef.get().onChange.remove(this.locationListener);
        // The timer's listener is removed before the timer is disposed and set to null.
        this.timer.onTick.remove(this.tickListener);
        this.timer.dispose();
        this.timer = null;
    }
}
