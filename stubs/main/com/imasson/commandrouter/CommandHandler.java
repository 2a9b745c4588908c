// Stand-in for CommandRouter's CommandHandler (imasson CommandRouter, not served by any registry).
package com.imasson.commandrouter;

/**
 * Base of command handlers: the subclass is named by @HandlerAlias, its public methods by
 * @CommandAlias, and their parameters after the sender by @ParamAlias.
 */
public abstract class CommandHandler {
}
