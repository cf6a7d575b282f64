/*
 * Runs a ringing alarm inside the main activity. An alarm intent or instance supplies an id, which
 * handleAlarmStart loads into alarmInstance; it then registers a receiver for the alarm-done
 * broadcast, starts the sound on the UI thread and opens the alarm prompt on the GL thread. The
 * prompt's result snoozes or dismisses through a state-change broadcast, and a done broadcast
 * tears everything down; snooze, dismiss and the done broadcast each clear alarmInstance. After a
 * dismissal in alarm mode, a wake timer leaves alarm mode once the user has been idle for the
 * screen-off timeout.
 */
package app.ui.control;

import app.alarm.AlarmSoundPlayer;

import app.debug.Debug;

import app.provider.AlarmInstance;

import app.main.AndroidAppBase;

import util.DebugFlags;

import app.check.Preconditions;

import log.Log;

import app.thread.ThreadAssert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.purge.SettingsHolder;
import app.time.CountDownTimer;

import app.prompt.AlarmPrompt;

import java.util.concurrent.TimeUnit;

import rs.core.event.Listener;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;

public class MainAlarmController {

    private final HostFragment host;
    /**
     * The constructor always overwrites this with the system setting or one minute.
     */
    private long screenOffTimeout = 10000L;
    private AlarmSoundPlayer alarmSound;
    private AlarmInstance alarmInstance;
    private CountDownTimer wakeTimer;
    private BroadcastReceiver alarmReceiver;
    private final Listener promptFinishListener = new Listener() {
        @Override
        public void onEvent(Object event) {
            AlarmPrompt alarmPrompt = getAppBase().getMainScreen().getUi().getAlarmPrompt();
            // The listener removes itself, so each prompt finish is handled once;
            // subscribeAlarmPrompt adds it again for the next alarm.
            alarmPrompt.onFinish.remove(this);
            final int result = alarmPrompt.result;
            log("onAlarmPromptFinish: result=%d", result);
            // The result is copied first, then handled on the UI thread, where snoozeAlarm or
            // dismissAlarm is called.
            getMainActivity().runOnUiThread(() -> this.handlePromptResult(result));
        }

        private void handlePromptResult(int result) {
            // A result arriving after the host is disposed, or after the alarm was already cleared
            // by the done broadcast or pause, is ignored; results other than 1 and 2 do nothing.
            if (!host.isDisposed() && alarmInstance != null) {
                if (result == 1) {
                    snoozeAlarm("MAIN_DIALOG");
                    getMainActivity().finish();
                } else if (result == 2) {
                    dismissAlarm("MAIN_DIALOG");
                }
            }
        }
    };
    private Listener wakeTimerListener = new Listener() {
        // Leaves alarm mode once the screen-off timeout has passed since the last user activity.
        public void onWakeTimerTick(CountDownTimer timer) {
            // Ticks arriving after stopWakeTimer has cleared the field are ignored.
            if (wakeTimer != null) {
                log("onWakeTimerTick::onEvent");
                // Each tick ends the current timer; a new one starts only when the user was active
                // within the timeout.
                stopWakeTimer();
                if (getMainActivity().isAlarmMode()) {
                    long elapsed = System.currentTimeMillis() - host.getLastUserActivityTime();
                    if (elapsed >= screenOffTimeout) {
                        getMainActivity().exitAlarmMode();
                        return;
                    }
                    // Example: timeout 60000 ms, last activity 20000 ms ago, so a new timer runs
                    // for the remaining 40000 ms and checks again.
                    startWakeTimer(screenOffTimeout - elapsed);
                }
            }
        }

        @Override
        public void onEvent(Object event) {
            onWakeTimerTick((CountDownTimer) event);
        }
    };

    public MainAlarmController(HostFragment host) {
        this.host = host;
        alarmSound = new AlarmSoundPlayer(host.getActivity());
        // Reads the system screen-off timeout in milliseconds; -1 marks a missing setting, which
        // is replaced by one minute, 60000 ms.
        long timeout = Settings.System.getLong(getMainActivity().getContentResolver(), "screen_off_timeout", -1L);
        if (timeout == -1L) {
            timeout = TimeUnit.MINUTES.toMillis(1L);
        }

        screenOffTimeout = timeout;
    }

    private void log(String message, Object... params) {
        Debug.log("MainAlarmController::" + message, params);
    }

    private void onAlarmDone(Intent intent) {
        log("onAlarmDone: %s", intent.getStringExtra("reason"));
        unregisterReceiver();
        if (alarmInstance == null) {
            log("onAlarmDone: NO current alarm running!");
        } else {
            // Cleared before anything else so that a prompt result arriving later is ignored by
            // handlePromptResult.
            alarmInstance = null;
            // Closing is posted to the GL thread, the same thread subscribeAlarmPrompt opens the
            // prompt on.
            getAppBase().getGlThreadController().post(() -> this.releaseAlarmPrompt());
            alarmSound.stop();
            if (getMainActivity().isAlarmMode()) {
                getMainActivity().exitAlarmMode();
            }
        }
    }

    private void registerReceiver() {
        // Prevents a second registration when several alarm starts arrive before
        // unregisterReceiver runs.
        if (alarmReceiver == null) {
            log("registerReceiver");
            alarmReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("deskclock.ALARM_DONE".equals(action)) {
                        onAlarmDone(intent);
                    }
                }
            };
            FragmentActivity activity = host.requireActivity();
            // Not exported: only the app itself (its alarm clock) tells it that the alarm is done.
            activity.registerReceiver(alarmReceiver, new IntentFilter("deskclock.ALARM_DONE"), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    private void snoozeAlarm(String message) {
        log("snoozeAlarm: %s", message);
        ThreadAssert.check();
        alarmSound.stop();
        if (getMainActivity().isAlarmMode()) {
            getMainActivity().exitAlarmMode();
        }

        // The intent is built from alarmInstance before the field is cleared; the reason is
        // SNOOZE_ followed by the caller's tag.
        Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "SNOOZE_" + message, alarmInstance, 4);
        alarmInstance = null;
        getMainActivity().sendBroadcast(intent);
    }

    private void startWakeTimer(long timeout) {
        log("startWakeTimer: %d sec", timeout / 1000L);
        stopWakeTimer();
        // Each start first stops any earlier timer, so at most one wake timer is live.
        wakeTimer = new CountDownTimer(timeout, 1);
        wakeTimer.onTick.add(wakeTimerListener);
        wakeTimer.start();
    }

    private void stopWakeTimer() {
        if (wakeTimer != null) {
            log("stopWakeTimer");
            wakeTimer.stop();
            // Removing the listener detaches this controller from the old timer before the field
            // is cleared.
            wakeTimer.onTick.remove(wakeTimerListener);
            wakeTimer = null;
        }
    }

    private void unregisterReceiver() {
        // Returns early when nothing is registered, so pause, dispose and onAlarmDone may each
        // call it in any order.
        if (alarmReceiver == null) {
            return;
        }
        log("unRegisterReceiver");
        host.getActivity().unregisterReceiver(alarmReceiver);
        alarmReceiver = null;
    }

    private void releaseAlarmPrompt() {
        // Skipped once the host is disposed; a prompt that is already closed is left alone.
        if (!host.isDisposed()) {
            AlarmPrompt alarmPrompt = getAppBase().getMainScreen().getUi().getAlarmPrompt();
            if (alarmPrompt.isOpen()) {
                alarmPrompt.close();
            }
        }
    }

    private void dismissAlarm(String message) {
        log("dismissAlarm()");
        ThreadAssert.check();
        alarmSound.stop();
        Intent intent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "DISMISS_" + message, alarmInstance, 7);
        alarmInstance = null;
        getMainActivity().sendBroadcast(intent);
        // Unlike snoozeAlarm, alarm mode is kept, and the wake timer then gives the user the full
        // screen-off timeout before it ends.
        if (getMainActivity().isAlarmMode()) {
            startWakeTimer(screenOffTimeout);
        }

    }

    private MainActivity getMainActivity() {
        return (MainActivity) host.getActivity();
    }

    private AndroidAppBase getAppBase() {
        return host.getAppBase();
    }

    private void handleAlarmStart(long alarmInstanceId) {
        registerReceiver();
        alarmInstance = AlarmInstance.getInstance(getMainActivity().getContentResolver(), alarmInstanceId);
        log("handleAlarmStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
        // An id with no stored instance stops here: no sound and no prompt.
        if (alarmInstance == null) {
            return;
        }
        Preconditions.checkNotNull(getAppBase().getGlThreadController(), "GL thread controller is null");
        getMainActivity().runOnUiThread(() -> this.startAlarmSound());
        // When the GL thread is not ready the error is only logged and the prompt never opens,
        // though the sound still starts.
        if (!getAppBase().isGlReady()) {
            Log.INSTANCE.error(new IllegalStateException("GL thread is not ready yet"));
        } else {
            getAppBase().getGlThreadController().post(() -> this.subscribeAlarmPrompt());
        }
    }

    private void startAlarmSound() {
        alarmSound.start(alarmInstance);
    }

    private void subscribeAlarmPrompt() {
        if (!host.isDisposed()) {
            AlarmPrompt alarmPrompt = getAppBase().getMainScreen().getUi().getAlarmPrompt();
            alarmPrompt.onFinish.add(promptFinishListener);
            alarmPrompt.open();
        }
    }

    public boolean isAlarmServiceRunning() {
        return AlarmService.isRunning();
    }

    public void finishMainActivity() {
        // Only leaves alarm mode; the activity itself is not finished here.
        if (getMainActivity().isAlarmMode()) {
            getMainActivity().exitAlarmMode();
        }

    }

    public void pause() {
        stopWakeTimer();
        unregisterReceiver();
        // A ringing alarm is snoozed with reason SNOOZE_PAUSE rather than left running, and its
        // prompt is closed on the GL thread.
        if (alarmInstance != null) {
            snoozeAlarm("PAUSE");
            getAppBase().getGlThreadController().post(() -> this.releaseAlarmPrompt());
        }
    }

    public void dispose() {
        if (DebugFlags.verbose) {
            log("dispose");
        }

        // Unlike pause, an active alarm is not snoozed here; only the sound, timer and receiver
        // are released.
        alarmSound.stop();
        alarmSound.dispose();
        stopWakeTimer();
        unregisterReceiver();
    }

    public void handleAlarmIntent(Intent intent) {
        // Calling before the host model is loaded throws; an intent without an _id extra is logged
        // and ignored.
        if (!SettingsHolder.INSTANCE.isHostLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        } else {
            if (!intent.hasExtra("_id")) {
                log("handleAlarmIntent(), alarm intent has NO alarm instance id");
            } else {
                long alarmInstanceId = intent.getLongExtra("_id", -1L);
                handleAlarmStart(alarmInstanceId);
            }
        }
    }

    /**
     * Same rule as handleAlarmIntent; only the id is used and the instance is reloaded.
     */
    public void handleAlarmInstance(AlarmInstance alarmInstance) {
        if (!SettingsHolder.INSTANCE.isHostLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        } else {
            handleAlarmStart(alarmInstance.id);
        }
    }
}
