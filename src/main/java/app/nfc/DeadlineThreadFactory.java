/*
 * Creates named daemon threads, so a thread still waiting on deadline work never keeps the JVM
 * from exiting.
 */
package app.nfc;

import java.util.concurrent.ThreadFactory;

public final class DeadlineThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ExampleApp-USB-Deadline");
        thread.setDaemon(true);
        return thread;
    }
}
