package org.obsalia;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs Tasks on one shared executor. Tasks that share a key run one after another, in the order
 * they were enqueued.
 */
public final class TaskScheduler {
    /**
     * A scheduled pool, so delayed tasks are supported. It is sized to twice the processor count.
     */
    public static final Executor DEFAULT_EXECUTOR =
            Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    private static Executor executor = DEFAULT_EXECUTOR;

    public static final TaskListener NO_LISTENER = new TaskListener() {

    };

    private static TaskListener listener = NO_LISTENER;
    private static final List<Task> pendingTasks = new ArrayList<>();
    private static final ThreadLocal<String> currentTaskKey = new ThreadLocal<>();

    public static abstract class Task implements Runnable {
        private boolean queued;
        private Future<?> future;

        private String name;
        private String key;
        private long delay;
        private long triggerTime;
        private AtomicBoolean started = new AtomicBoolean();

        /**
         * An empty name or key counts as none. A positive delay fixes the trigger time against
         * elapsedRealtime when the task is built, not when it is enqueued.
         */
        public Task(String name, long delayMillis, String key) {
            if (!"".equals(name)) {
                this.name = name;
            }

            if (delayMillis > 0) {
                this.delay = delayMillis;
                this.triggerTime = SystemClock.elapsedRealtime() + delayMillis;
            }

            if (!"".equals(key)) {
                this.key = key;
            }
        }

        public abstract void execute();

        @Override
        public void run() {
            // Makes the task run at most once, even if it is scheduled twice.
            if (started.getAndSet(true)) {
                return;
            }

            try {
                currentTaskKey.set(key);
                execute();
            } finally {
                cleanup();
            }
        }

        private void cleanup() {
            // A task with no name and no key was never added to pendingTasks, so there is nothing
            // to release.
            if (name == null && key == null) {
                return;
            }

            currentTaskKey.set(null);
            synchronized (TaskScheduler.class) {
                pendingTasks.remove(Task.this);

                if (key != null) {
                    // Hands the key on to the earliest waiting task with it. That task's delay is
                    // recomputed from its trigger time: a trigger at 10000 ms gives 0 when now is
                    // 10400, and 1000 when now is 9000.
                    Task next = removeTask(key);
                    if (next != null) {
                        if (next.delay != 0) {
                            next.delay = Math.max(0, next.triggerTime - SystemClock.elapsedRealtime());
                        }

                        TaskScheduler.enqueue(next);
                    }
                }
            }
        }
    }

    public interface TaskListener {

    }

    private TaskScheduler() {

    }

    /**
     * A positive delay needs a ScheduledExecutorService, otherwise this throws
     * IllegalArgumentException. Returns null for an executor that is not an ExecutorService.
     */
    private static Future<?> schedule2(Runnable r, long delay) {
        Future<?> result = null;

        if (delay > 0) {
            if (!(executor instanceof ScheduledExecutorService)) {
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }

            result = ((ScheduledExecutorService) executor).schedule(r, delay, TimeUnit.MILLISECONDS);
        } else if (executor instanceof ExecutorService) {
            result = ((ExecutorService) executor).submit(r);
        } else {
            executor.execute(r);
        }

        return result;
    }

    /**
     * Caller must hold the class lock.
     */
    private static boolean isTaskQueued(String key) {
        for (Task task : pendingTasks) {
            if (task.queued && key.equals(task.key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes and returns the first pending task with this key. Caller must hold the class lock.
     */
    private static Task removeTask(String key) {
        int len = pendingTasks.size();
        for (int i = 0; i < len; i++) {
            Task task = pendingTasks.get(i);
            if (key.equals(task.key)) {
                pendingTasks.remove(i);
                return task;
            }
        }
        return null;
    }

    // Call this method for every task to schedule
    public static synchronized void enqueue(Task task) {
        // Named or keyed tasks stay tracked until they finish.
        if (task.name != null || task.key != null) {
            pendingTasks.add(task);
        }

        // A keyed task waits while another task with the same key is queued. When that task
        // finishes, its cleanup schedules the waiting one.
        if (task.key == null || !isTaskQueued(task.key)) {
            task.queued = true;
            task.future = schedule2(task, task.delay);
        }
    }
}
