package org.torrerio.logger;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.torrerio.logger.sender.RawSocketSender;
import org.torrerio.logger.sender.Sender;

/**
 * Logs events to fluentd with the tag "tagPrefix.label".
 *
 * All loggers share one Sender: an instance of the class named by the
 * system property Config.FLUENT_SENDER_CLASS, else a RawSocketSender to
 * localhost:24224. A new one is made when the property names another class.
 */
public class FluentLogger {
    private static final Logger LOG = Logger.getLogger(FluentLogger.class.getName());

    private static Sender sharedSender;
    private static String sharedSenderClass;

    public static synchronized FluentLogger getLogger(String tagPrefix) {
        String className = System.getProperty(Config.FLUENT_SENDER_CLASS, RawSocketSender.class.getName());
        if (sharedSender == null || !className.equals(sharedSenderClass)) {
            sharedSender = createSender(className);
            sharedSenderClass = className;
        }
        return new FluentLogger(tagPrefix, sharedSender);
    }

    private static Sender createSender(String className) {
        try {
            return (Sender) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "cannot create sender " + className + ", using the default one", e);
            return new RawSocketSender();
        }
    }

    private final String tagPrefix;
    private final Sender sender;

    private FluentLogger(String tagPrefix, Sender sender) {
        this.tagPrefix = tagPrefix;
        this.sender = sender;
    }

    /**
     * Emits data with the tag "tagPrefix.label" and the current time.
     * Returns false if the event could not be sent now.
     */
    public boolean log(String label, Map<String, Object> data) {
        return sender.emit(tagPrefix + "." + label, System.currentTimeMillis() / 1000, data);
    }

    public void flush() throws IOException {
        sender.flush();
    }
}
