/*
 * Test double for Play services' GoogleApiClient under Robolectric. The shadowed Builder.build()
 * builds the real client through a direct call, trying the builder with ACCOUNT set first and with
 * no account if that build throws IllegalStateException. It then wraps the client in a new
 * PlayGamesDevice and publishes the wrapper in the static last. The wrapper passes client lookup,
 * context, looper and API membership to the real client, but keeps connection state in its own
 * fields. Connect calls only count, and callback registrations are dropped, so nothing connects
 * unless the test sets connected.
 */
package com.evraren;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * A device with Google Play services as a test answers it: each GoogleApiClient the SDK builds is
 * the real one for ACCOUNT (or, with Google sign-in, for the account the test signs in), whose connection the test reports (connected) before it
 * calls the SDK's connection callback, as Play services would.
 */
public final class PlayGamesDevice extends GoogleApiClient {
    public static final String ACCOUNT = "player@games.test";
    /**
     * Holds the wrapper from the most recent build() and is replaced by each later build; volatile
     * so a test thread reads the latest write.
     */
    public static volatile PlayGamesDevice last;

    private final GoogleApiClient real;
    /**
     * Only the test sets this true; disconnect and clearDefaultAccountAndReconnect set it false,
     * and isConnected and hasConnectedApi read it.
     */
    public volatile boolean connected;
    /**
     * Counts connect, connect(int), reconnect and clearDefaultAccountAndReconnect calls; none of
     * them starts a connection, so the test reads this to see that the SDK asked.
     */
    public volatile int connects;

    private PlayGamesDevice(GoogleApiClient real) {
        this.real = real;
    }

    /** GoogleApiClient.Builder.build() gives the client for ACCOUNT, connected when the test says. */
    @Implements(GoogleApiClient.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        GoogleApiClient.Builder builder;

        @Implementation
        protected GoogleApiClient build() {
            // Setting the account before building makes the first attempt a client for ACCOUNT.
            builder.setAccountName(ACCOUNT);
            GoogleApiClient real;
            try {
                // The @Direct reflector runs the builder's own build rather than this shadow,
                // which would otherwise call back into itself.
                real = reflector(BuilderReflector.class, builder).build();
            } catch (IllegalStateException withGoogleSignIn) {
                // with Google sign-in the account is the one signed in on the device
                real = reflector(BuilderReflector.class, builder.setAccountName(null)).build();
            }
            // Every built client is wrapped, so the SDK only ever holds the wrapper and never the
            // real client.
            last = new PlayGamesDevice(real);
            return last;
        }
    }

    @ForType(GoogleApiClient.Builder.class)
    interface BuilderReflector {
        @Direct
        GoogleApiClient build();
    }

    @Override
    public <C extends Api.Client> C getClient(Api.AnyClientKey<C> key) {
        // Client lookup goes to the real client, so API clients exist as the real builder
        // configured them.
        return real.getClient(key);
    }

    @Override
    public Context getContext() {
        return real.getContext();
    }

    @Override
    public Looper getLooper() {
        return real.getLooper();
    }

    @Override
    public void connect() {
        // Only counts the request; connected stays as it is until the test changes it.
        connects++;
    }

    @Override
    public void connect(int signInMode) {
        connects++;
    }

    @Override
    public void disconnect() {
        // Clears the state without counting, unlike the connect methods.
        connected = false;
    }

    @Override
    public void reconnect() {
        connects++;
    }

    @Override
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        connected = false;
        // Counts as a reconnect and answers success at once with no asynchronous step.
        connects++;
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        // The state never passes through connecting; it goes straight from false to true when the
        // test sets connected.
        return false;
    }

    @Override
    public boolean hasConnectedApi(Api<?> api) {
        // True only when the test has marked the client connected and the real client was built
        // with this API.
        return connected && real.hasApi(api);
    }

    @Override
    public ConnectionResult blockingConnect() {
        // Blocking connects are not part of what this double answers, so any such call fails with
        // an exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionResult getConnectionResult(Api<?> api) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    /**
     * Registrations are dropped, so no callback ever fires from here and the test has to invoke
     * them itself.
     */
    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
        // Always false, matching the dropped registrations above.
        return false;
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return false;
    }

    @Override
    public void stopAutoManage(FragmentActivity activity) {
    }
}
