/*
 * Returns only the record's message, so Logger's prebuilt entry text is written unchanged.
 */
package ru.cynetra.chatvdvoem;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
    @Override
    public String format(LogRecord r) {
        return r.getMessage();
    }
}
