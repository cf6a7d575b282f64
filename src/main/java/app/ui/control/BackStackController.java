/*
 * Keeps a back stack of location entries in step with the host's navigation. A back press from the
 * host pops the stack; the pop listener then selects the popped entry's location in the navigator,
 * or the root location when the entry or its id is null, applies it and notifies the host.
 * onLocationSelect pushes new locations, changeRootLocation resets the fallback and may clear the
 * stack, and dispose detaches both listeners, after which no other method may be called.
 */
package app.ui.control;

import app.main.AndroidAppBase;

import app.check.Preconditions;

import app.navigation.Navigator;

import app.thread.ThreadAssert;

import app.logging.Logger;

import app.purge.SettingsHolder;

import rs.core.event.Callback;
import rs.core.event.Listener;

public class BackStackController {

    private AndroidAppBase host;
    private BackStack backStack;
    private String rootLocation = "#home";
    private final Callback backPressCallback = new Callback() {
        @Override
        public void onEvent() {
            backStack.pop();
        }
    };

    public BackStackController(AndroidAppBase host) {
        backStack = new BackStack();
        this.host = host;
        // backStackPopListener is declared further down, but like every field initializer it runs
        // before this constructor body, so it is non-null here.
        backStack.onPop.add(backStackPopListener);
        this.host.onBackPressed.addCallback(this.backPressCallback);
    }

    public void changeRootLocation(String locationId) {
        Logger.info("YoBackStackController", "changeRootLocation: " + locationId);
        ThreadAssert.check();
        Preconditions.checkNotNull(locationId, "location id can not be null");
        // The pop listener falls back to this id whenever the popped entry or its location id is
        // null.
        rootLocation = locationId;

        // Clears the stack when the top entry is the new root location.
        if (!backStack.isEmpty()) {
            BackStack.Entry entry = backStack.peek();
            if (entry instanceof BackStack.LocationEntry) {
                if (locationId.equals(((BackStack.LocationEntry) entry).locationId)) {
                    backStack.clear();
                }
            }
        }
    }

    public void dispose() {
        backStack.onPop.remove(backStackPopListener);
        if (host != null) {
            host.onBackPressed.removeCallback(backPressCallback);
        }

        host = null;
        backStack = null;
    }

    public boolean isBackStackEmpty() {
        ThreadAssert.check();
        return backStack.isAtRoot();
    }

    private Listener backStackPopListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            BackStack.PopEvent popEvent = (BackStack.PopEvent)event;

            BackStack.Entry entry = popEvent.entry;
            // Entries of other types are ignored; a null entry counts as a return to the root
            // location.
            if (entry instanceof BackStack.LocationEntry || entry == null) {
                String id = rootLocation;
                if (entry != null) {
                    id = ((BackStack.LocationEntry)entry).locationId;
                    if (id == null) {
                        id = rootLocation;
                    }
                }
                Logger.info("YoBackStackController", "onBackStackPop: switching location to " + id);
                Navigator navigator = SettingsHolder.INSTANCE.getLocationController().getNavigator();
                navigator.selectLocation(id, true);
                navigator.apply();
                host.onLocationSwitch(true);
            }
        }
    };

    public void onLocationSelect(String locationId, boolean ifNotEmpty) {
        Logger.info("YoBackStackController", "onLocationSelect: " + locationId);
        ThreadAssert.check();
        Preconditions.checkNotNull(locationId, "locationId can't be null");
        // Selecting "#home" throws; the default root location uses that id.
        Preconditions.checkState(
                !"#home".equals(locationId),
                "Home not allowed here"
        );
        BackStack.Entry entry = backStack.peek();

        // With ifNotEmpty true and no top entry, nothing is pushed, so the first location can only
        // be added with ifNotEmpty false.
        if (ifNotEmpty && entry == null) {
            Logger.info("YoBackStackController", "onLocationSelect: skipping");
        } else {
            BackStack.Entry newEntry = new BackStack.LocationEntry(locationId);
            // An entry equal to the current top is not pushed again, so repeated selections of one
            // location leave a single entry.
            if (newEntry.equals(entry)) {
                Logger.info("YoBackStackController", "onLocationSelect: skipping");
            } else {
                backStack.push(newEntry);
            }
        }
    }
}
