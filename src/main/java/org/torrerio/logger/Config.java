package org.torrerio.logger;

public class Config {
    public static final String FLUENT_SENDER_CLASS = "torrerio.logger.sender.class";
}
