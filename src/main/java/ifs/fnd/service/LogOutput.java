/*
 * Defines a log sink with on/off checks, put for log output, trace for trace output, and error
 * reporting.
 */
package ifs.fnd.service;

public interface LogOutput
{
    public boolean isTraceOn();

    public boolean isLogOn();

    public void put(String aTitle);

    public void put(Object anObject, String aTitle);

    public void trace(String aTitle);

    public void trace(Object anObject, String aTitle);

    public void error(Throwable t);
}
