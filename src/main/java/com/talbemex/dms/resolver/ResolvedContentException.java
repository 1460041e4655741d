/*
 * Checked and carrying only a message; TalbemexResolver.resolve catches it together with
 * JSONException.
 */
package com.talbemex.dms.resolver;

/**
 * Thrown when a resolver response cannot be turned into a {@link ResolvedContent}.
 */
public class ResolvedContentException extends Exception {

    public ResolvedContentException(String message) {
        super(message);
    }
}
