/*
 * Log4j layout that writes one line per event: " - ", the message, the throwable's message in
 * quotes when one is attached, then the platform line separator. For example, message "x" with
 * cause message "y" becomes " - x: 'y'".
 */
package com.drasatia.changelog;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class DaemonLayout extends Layout
{

    /* (non-Javadoc)
     * @see org.apache.log4j.Layout#format(org.apache.log4j.spi.LoggingEvent)
     */
    @Override
    public String format(LoggingEvent pLoggingEvent)
    {
        StringBuilder builder = new StringBuilder();

        builder.append(" - ");
        builder.append(pLoggingEvent.getMessage());
        if (pLoggingEvent.getThrowableInformation() != null)
        {
            builder.append(": '");
            builder.append(pLoggingEvent.getThrowableInformation().getThrowable().getMessage());
            builder.append("'");
        }

        addLineSeparator(builder);

        return builder.toString();
    }

    private void addLineSeparator(StringBuilder pBuilder)
    {
        pBuilder.append(System.getProperty("line.separator"));
    }

    /*
     * (non-Javadoc)
     * @see org.apache.log4j.Layout#ignoresThrowable()
     */
    @Override
    public boolean ignoresThrowable()
    {
        // Returning false tells log4j appenders that this layout handles the throwable, so they
        // print no stack trace and only the throwable's message appears.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see org.apache.log4j.OptionHandler#activateOptions()
     */
    @Override
    public void activateOptions()
    {
        // DOES NOTHING
    }

}
