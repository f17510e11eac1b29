package com.fenralio.pro.server.tools.models;

import java.util.Timer;
import java.util.TimerTask;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Defers a {@link ChangeListener ChangeListener} of type {@code T} to trigger after a certain amount of delay. Each
 * change first cancels the previously scheduled task (available as a {@link TimerTask TimerTask}, via
 * {@link #getTask()}) if one exists.
 *
 * @param <T> The type of element being tracked
 */
public abstract class DeferredObserver<T> implements ChangeListener<T> {

    /**
     * One daemon timer thread is shared by every observer, so it never keeps the JVM alive, and a
     * slow changed(T) holds back every other pending task.
     */
    private static final Timer INPUT_TIMER = new Timer(true);
    private final int delay;

    private TimerTask task;

    public DeferredObserver() {
        this(500);
    }

    public DeferredObserver(final int delay) {
        this.delay = delay;
        this.task = null;
    }

    /**
     * @return The most recently scheduled task (see {@link TimerTask TimerTask}), or null if none has been scheduled
     */
    public TimerTask getTask() {
        return task;
    }

    @Override
    public void changed(final ObservableValue<? extends T> observable, final T oldValue, final T newValue) {
        // Cancelling the pending task means only the last value within one delay window is
        // delivered; a task already running is not stopped.
        if (null != this.task) {
            this.task.cancel();
        }
        this.task = new DeferredTask(newValue);
        // The delay is in milliseconds; a negative delay makes schedule throw
        // IllegalArgumentException.
        INPUT_TIMER.schedule(task, delay);
    }

    /**
     * Triggered once the {@link #delay} has been reached and provides the latest value for the observer.
     *
     * @param newValue The new value being tracked.
     */
    public abstract void changed(final T newValue);

    /**
     * A simple {@link TimerTask TimerTask} to queue changes in {@link #changed(ObservableValue, Object, Object)}
     */
    private class DeferredTask extends TimerTask {

        private final T value;

        DeferredTask(final T value) {
            this.value = value;
        }

        @Override
        public void run() {
            // Runs on the timer thread, not the JavaFX application thread.
            DeferredObserver.this.changed(value);
        }
    }
}
