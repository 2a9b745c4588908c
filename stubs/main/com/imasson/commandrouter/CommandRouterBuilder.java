// Stand-in for CommandRouter's CommandRouterBuilder (imasson CommandRouter, not served by any registry).
package com.imasson.commandrouter;

import com.imasson.commandrouter.driver.UriDriver;

import java.util.ArrayList;

public class CommandRouterBuilder {
    private UriDriver mDriver;
    private final ArrayList<CommandHandler> mHandlers = new ArrayList<>();
    private boolean mGeneralValueConverters;

    public CommandRouterBuilder setDriver(UriDriver driver) {
        mDriver = driver;
        return this;
    }

    public CommandRouterBuilder addCommandHandler(CommandHandler handler) {
        mHandlers.add(handler);
        return this;
    }

    /**
     * Lets parameters of type long and int be filled from the command's strings;
     * without it only String parameters can be filled.
     */
    public CommandRouterBuilder addGeneralValueConverters() {
        mGeneralValueConverters = true;
        return this;
    }

    public CommandRouter build() {
        return new CommandRouter(mDriver, mHandlers, mGeneralValueConverters);
    }
}
