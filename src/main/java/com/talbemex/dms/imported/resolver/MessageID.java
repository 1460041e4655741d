package com.talbemex.dms.imported.resolver;

/**
 * List of Messages used by the SDK
 */
public final class MessageID {

    // Resolve Service Message Ids
    // Resolver Events
    public static int resolverthreadhandler_resolve_message = 1;
    // Sent to ResolverService to exit the Resolver Thread
    public static int resolverthreadhandler_exit_thread_message = 2;
    // Received by ResolverService from the Resolver Thread when a Watermark has been resolved
    public static int resolverservice_handler_payloadresolved_message = 3;
    // Received by ResolverService from the Resolver Thread when a Ghost Watermark has been resolved
    public static int resolverthreadhandler_ghost_resolve_message = 4;
    // Received by ResolverService from the Resolver Thread reporting a user action
    public static int resolverthreadhandler_reportaction_message = 5;

    /**
     * Receivers tell messages apart by these ids, so each must stay distinct. Numbers 6 to 10 are
     * unused here.
     */
    public static int resolverthreadhandler_shutdown_requested = 11;
}
