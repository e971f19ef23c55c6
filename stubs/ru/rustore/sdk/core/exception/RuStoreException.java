/* Stand-in for RuStore SDK's RuStoreException (ru.rustore.sdk:core): a failed call. */
package ru.rustore.sdk.core.exception;

public class RuStoreException extends Exception {
    public RuStoreException(String message) {
        super(message);
    }
}
