// Stand-in for CommandRouter (imasson CommandRouter, not served by any registry): routes a command
// string to the handler method named by its annotations.
package com.imasson.commandrouter;

import android.util.Log;

import com.imasson.commandrouter.annotation.CommandAlias;
import com.imasson.commandrouter.annotation.HandlerAlias;
import com.imasson.commandrouter.annotation.ParamAlias;
import com.imasson.commandrouter.driver.UriDriver;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CommandRouter {
    private static final String TAG = "CommandRouter";

    private final UriDriver mDriver;
    private final List<CommandHandler> mHandlers;
    private final boolean mGeneralValueConverters;

    CommandRouter(UriDriver driver, List<CommandHandler> handlers, boolean generalValueConverters) {
        mDriver = driver;
        mHandlers = new ArrayList<>(handlers);
        mGeneralValueConverters = generalValueConverters;
    }

    /**
     * Calls the first public method, in the handlers in the order they were added, whose handler
     * alias and command alias match. Its first argument is the sender, the others are the command's
     * parameters named by @ParamAlias (absent ones are 0 or null). An unparsable command or value
     * is logged and ignored; an exception thrown by the handler method goes on to the caller.
     */
    public void executeCommand(Object sender, String commandString) {
        UriDriver.Command command = mDriver.parse(commandString);
        if (command == null) {
            Log.w(TAG, "not a command: " + commandString);
            return;
        }
        for (CommandHandler handler : mHandlers) {
            HandlerAlias handlerAlias = handler.getClass().getAnnotation(HandlerAlias.class);
            if (handlerAlias == null || !handlerAlias.value().equals(command.handler)) {
                continue;
            }
            for (Method method : handler.getClass().getMethods()) {
                CommandAlias commandAlias = method.getAnnotation(CommandAlias.class);
                if (commandAlias == null || !commandAlias.value().equals(command.command)) {
                    continue;
                }
                Object[] args;
                try {
                    args = makeArguments(method, sender, command);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "bad parameters in " + commandString, e);
                    return;
                }
                try {
                    method.setAccessible(true);
                    method.invoke(handler, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
        Log.w(TAG, "no handler for " + commandString);
    }

    private Object[] makeArguments(Method method, Object sender, UriDriver.Command command) {
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[types.length];
        if (types.length > 0) {
            args[0] = sender;
        }
        for (int i = 1; i < types.length; i++) {
            String name = null;
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof ParamAlias) {
                    name = ((ParamAlias) annotation).value();
                }
            }
            args[i] = convert(name == null ? null : command.params.get(name), types[i]);
        }
        return args;
    }

    /**
     * NumberFormatException is an IllegalArgumentException, so a bad number ends up there too.
     */
    private Object convert(String value, Class<?> type) {
        if (type == String.class) {
            return value;
        }
        if (!mGeneralValueConverters) {
            throw new IllegalArgumentException("no value converter for " + type);
        }
        if (type == long.class) {
            return value == null ? 0L : Long.parseLong(value.trim());
        }
        if (type == int.class) {
            return value == null ? 0 : Integer.parseInt(value.trim());
        }
        throw new IllegalArgumentException("no value converter for " + type);
    }
}
