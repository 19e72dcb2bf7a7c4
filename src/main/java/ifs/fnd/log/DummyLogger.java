/*
 * Logger with all four level flags false. Only error calls do anything: they are passed to the
 * framework logger. Warning, info, trace and debug calls, forwarding and stack changes do nothing.
 * It reports that it is never forwarded and has no internal java.util.logging logger.
 */
package ifs.fnd.log;

class DummyLogger extends Logger {

    DummyLogger() {
        super("Dummy", false, false, false, false);
    }

    @Override
    public void error(Throwable t, Tags tag, String message, Object... params) {
        LogMgr.getFrameworkLogger().error(t, tag, message, params);
    }

    @Override
    public void warning(Throwable t, Tags tag, String message, Object... params) {
    }

    @Override
    public void info(Throwable t, Tags tag, String message, Object... params) {
    }

    @Override
    public void trace(Throwable t, Tags tag, String message, Object... params) {
    }

    @Override
    public void debug(Throwable t, Tags tag, String message, Object... params) {
    }

    @Override
    public void removeFromStack(String clsName, String methName) {
    }

    @Override
    public void performThreadCheck(boolean performCheck) {
    }

    @Override
    public void forward(Logger to) {
    }

    @Override
    public boolean isForwarded() {
        return false;
    }

    @Override
    public void stopForwarding() {
    }

    @Override
    public java.util.logging.Logger getInternalLogger() {
        return null;
    }
}
