/*
 * Runs submitted Runnables one at a time, in submission order, on the application's shared thread
 * pool. execute wraps each command so that when it finishes, whether normally or by throwing, the
 * next queued command is handed to the pool. A new command starts at once only when nothing is
 * active.
 */
package app.tasks;

import com.priraro.hummingbird.TEBApplication;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor
{
    final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();

    Runnable active;

    /**
     * When the queue is empty, active becomes null, which lets the next execute start the chain
     * again.
     */
    protected synchronized void scheduleNext()
    {
        if ((active = tasks.poll()) != null)
        {
            TEBApplication.getInstance().getThreadPool().execute(active);
        }
    }

    public synchronized void execute(final Runnable command)
    {
        tasks.offer(new Runnable()
        {
            public void run()
            {
                try
                {
                    command.run();
                }
                finally
                {
                    scheduleNext();
                }
            }
        });
        if (active == null)
        {
            scheduleNext();
        }
    }
}
