// Stand-in for CommandRouter's UriDriver (imasson CommandRouter, not served by any registry).
package com.imasson.commandrouter.driver;

import android.net.Uri;

import java.util.HashMap;

/**
 * Reads a command written as scheme://handler/command?key=value&amp;...
 */
public class UriDriver {

    public static class Command {
        public String handler;
        public String command;
        public final HashMap<String, String> params = new HashMap<>();
    }

    /**
     * Returns null when the string has no handler or no command part.
     */
    public Command parse(String commandString) {
        Uri uri = Uri.parse(commandString);
        if (uri.getHost() == null || uri.getPathSegments().isEmpty()) {
            return null;
        }
        Command command = new Command();
        command.handler = uri.getHost();
        command.command = uri.getPathSegments().get(0);
        for (String name : uri.getQueryParameterNames()) {
            command.params.put(name, uri.getQueryParameter(name));
        }
        return command;
    }
}
