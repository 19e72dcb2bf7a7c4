/*
 * Runs registered IfsShutdownHook tasks, each on its own thread, while the JVM shuts down. When
 * the class loads, one shared ShutdownHook thread is registered with the Runtime. addShutdownHook
 * wraps each task in a HookWrapper and appends it to a static list while holding that hook's lock.
 * At shutdown, startHooks starts every wrapper, then joins them in list order, and finally sets
 * finished. The public startHooks runs the same sequence early, but only once the JVM is already
 * shutting down.
 */
package ifs.fnd.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class IfsShutdownHook
{
    private static final ShutdownHook hook = new ShutdownHook();
    private static final List<HookWrapper> ifsHooks = new ArrayList<>();
    /**
     * Set after one full run, so a second call to startHooks skips the list; starting a Thread
     * twice would throw IllegalThreadStateException.
     */
    private static boolean finished = false;
    /**
     * Caches a positive shutdown check, since once shutdown has begun it cannot end.
     */
    private static boolean inShutdown = false;

    static {
        Runtime.getRuntime().addShutdownHook(hook);
    }

    protected IfsShutdownHook() {
    }

    //----------------------- Inner classes ----------------------

    private static class ShutdownHook extends Thread {

        @Override
        public void run() {
            this.startHooks();
        }

        private synchronized void startHooks() {
            if (!finished) {
                Iterator<HookWrapper> starter = ifsHooks.iterator();
                while (starter.hasNext()) {
                    starter.next().start();
                }
                Iterator<HookWrapper> joiner = ifsHooks.iterator();
                while (joiner.hasNext()) {
                    try {
                        joiner.next().join();
                    }
                    catch (InterruptedException x) {
                        // An interrupted join stops waiting for that wrapper and moves on to the
                        // next one.
                        continue;
                    }
                }
                finished = true;
            }
        }
    }

    private static class HookWrapper extends Thread {

        private IfsShutdownHook ifsHook;

        private HookWrapper(IfsShutdownHook hook) {
            this.ifsHook = hook;
        }

        @Override
        public void run() {
            this.ifsHook.run();
        }
    }
    //----------------------- Inner classes ----------------------

    public abstract void run();

    public static void addShutdownHook(IfsShutdownHook hook) {
        // the shared hook's lock, which startHooks also holds while it runs the list
        synchronized (IfsShutdownHook.hook) {
            // Hooks added after finished is set are stored but never started.
            ifsHooks.add(new HookWrapper(hook));
        }
    }

    public static void startHooks() {
        synchronized (hook) {
            if (shutdownInProgress()) {
                hook.startHooks();
            }
        }
    }

    private static boolean shutdownInProgress() {
        if (inShutdown) {
            return true;
        }
        // Runtime.addShutdownHook throws IllegalStateException once shutdown has begun, so adding
        // and then removing a throwaway thread detects shutdown without changing the registered
        // hooks.
        Thread dummy = new Thread();
        try {
            Runtime runtime = Runtime.getRuntime();
            runtime.addShutdownHook(dummy);
            runtime.removeShutdownHook(dummy);
            return false;
        }
        catch (IllegalStateException e) {
            inShutdown = true;
            return true;
        }
    }
}
