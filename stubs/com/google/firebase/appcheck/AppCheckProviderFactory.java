/* Stand-in for Firebase App Check's provider factory (firebase-appcheck): the attestation used. */
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
