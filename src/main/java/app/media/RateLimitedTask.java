/*
 * Mode-selected callbacks. describe returns the codec-config log text for mode 0 and delegated
 * text for other modes. process turns a throwable into a database-open timeout exception, and run
 * logs a rate-limiter write success. Instances exist for modes 0, 2 and 3.
 */
package app.media;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.smartlook.sdk.smartlook.SmartlookBase;

import eventdb.EventDatabase;
import functions.Task;
import logging.WireframeLogger;
import util.FloatConverter;

public final class RateLimitedTask implements WireframeLogger.MessageProvider, EventDatabase.Step, Task {
    public static final RateLimitedTask LOG_CODEC_CONFIG;
    public static final RateLimitedTask LOG_WRITE_SUCCESS;
    public static final RateLimitedTask LOG_TIMEOUT;
    public final int mode;

    @Override
    public String describe() {
        switch (mode) {
            case 0:
                return " Ignoring BUFFER_FLAG_CODEC_CONFIG";
            default:
                return SmartlookBase.H0();
        }
    }

    @Override
    public Object process(Object exception) {
        Throwable cause = (Throwable) exception;
        // Never returns normally, whatever the mode: the input becomes the cause of the thrown
        // SynchronizationException.
        throw new SynchronizationException("Timed out while trying to open db.", cause);
    }

    @Override
    public void run() {
        FloatConverter.logDebug("Rate limiter client write success");
    }

    static {
        LOG_CODEC_CONFIG = new RateLimitedTask(0);
        LOG_WRITE_SUCCESS = new RateLimitedTask(2);
        LOG_TIMEOUT = new RateLimitedTask(3);
    }

    public RateLimitedTask(int mode) {
        this.mode = mode;
    }
}
