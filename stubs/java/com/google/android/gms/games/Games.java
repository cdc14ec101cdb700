// Stand-in for Google Play Games' Games entry point (no play-services-games is served here).
// API is a real Api of play-services-base whose client binds to the Play Games service like the real
// one, so on a device without Google Play services the connection fails; every call needs a connected
// client, as with the real library. Only the members the SDK calls are here.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class Games {
    private static final String SERVICE_ACTION = "com.google.android.gms.games.service.START";

    /** The Play Games client: binds to the Play Games service of Google Play services. */
    static final class GamesClient extends GmsClient<IInterface> {
        GamesClient(Context context, Looper looper, ClientSettings settings,
                    ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
            super(context, looper, 1, settings, callbacks, failed);
        }

        @Override
        protected String getStartServiceAction() {
            return SERVICE_ACTION;
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.games.internal.IGamesService";
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            return binder == null ? null : binder.queryLocalInterface(getServiceDescriptor());
        }

        @Override
        public int getMinApkVersion() {
            return 12451000;
        }

        private String lastDisconnectMessage;

        @Override
        public void disconnect(String reason) {
            lastDisconnectMessage = reason;
            disconnect();
        }

        @Override
        public String getLastDisconnectMessage() {
            return lastDisconnectMessage;
        }
    }

    private static final Api.ClientKey<GamesClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Games.API",
            new Api.AbstractClientBuilder<GamesClient, Api.ApiOptions.NoOptions>() {
                @Override
                public GamesClient buildClient(Context context, Looper looper, ClientSettings settings,
                                               Api.ApiOptions.NoOptions options,
                                               ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
                    return new GamesClient(context, looper, settings, callbacks, failed);
                }
            }, CLIENT_KEY);

    private Games() {
    }

    /** The connected Play Games client of apiClient; throws as the real library does when there is none. */
    static GamesClient client(GoogleApiClient apiClient) {
        if (apiClient == null || !apiClient.isConnected()) {
            throw new IllegalStateException("GoogleApiClient must be connected.");
        }
        if (!apiClient.hasConnectedApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to the Games API.");
        }
        return apiClient.getClient(CLIENT_KEY);
    }

    static Intent intent(GoogleApiClient apiClient, String action) {
        client(apiClient);
        return new Intent(action).setPackage("com.google.android.play.games");
    }

    /**
     * Unlike the real signOut, which asks the Play Games service to sign the player out, this only
     * checks the connection and answers success at once.
     */
    public static PendingResult<Status> signOut(GoogleApiClient apiClient) {
        client(apiClient);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public static final PlayersApi Players = new PlayersApi();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final MultiplayerApi RealTimeMultiplayer = new MultiplayerApi("com.google.android.gms.games.SELECT_OPPONENTS_REAL_TIME");
    public static final MultiplayerApi TurnBasedMultiplayer = new MultiplayerApi("com.google.android.gms.games.SELECT_OPPONENTS_TURN_BASED");
    public static final RequestsApi Requests = new RequestsApi();
    public static final QuestsApi Quests = new QuestsApi();
    public static final SnapshotsApi Snapshots = new SnapshotsApi();

    public static final class PlayersApi {
        /**
         * The real method answers the Play Games player ID; this stub answers the name of the
         * client's account, or of the last Google sign-in when the client has none, and null when
         * neither has one.
         */
        public String getCurrentPlayerId(GoogleApiClient apiClient) {
            android.accounts.Account account = client(apiClient).getAccount();
            if (account == null) {
                // a client built for Google sign-in plays as the account signed in on the device
                GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(apiClient.getContext());
                account = signedIn == null ? null : signedIn.getAccount();
            }
            return account == null ? null : account.name;
        }
    }

    public static final class AchievementsApi {
        /**
         * Like reveal, setSteps and unlock, this only checks the connection and sends nothing,
         * whereas the real library reports the achievement change to the Play Games service.
         */
        public void increment(GoogleApiClient apiClient, String id, int numSteps) {
            client(apiClient);
        }

        public void reveal(GoogleApiClient apiClient, String id) {
            client(apiClient);
        }

        public void setSteps(GoogleApiClient apiClient, String id, int numSteps) {
            client(apiClient);
        }

        public void unlock(GoogleApiClient apiClient, String id) {
            client(apiClient);
        }

        public Intent getAchievementsIntent(GoogleApiClient apiClient) {
            return intent(apiClient, "com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static final class LeaderboardsApi {
        public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
            return intent(apiClient, "com.google.android.gms.games.VIEW_LEADERBOARDS");
        }
    }

    public static final class MultiplayerApi {
        private final String action;

        MultiplayerApi(String action) {
            this.action = action;
        }

        public Intent getSelectOpponentsIntent(GoogleApiClient apiClient, int minPlayers, int maxPlayers, boolean allowAutomatch) {
            return intent(apiClient, action).putExtra("min_players", minPlayers)
                    .putExtra("max_players", maxPlayers).putExtra("allow_automatch", allowAutomatch);
        }
    }

    public static final class RequestsApi {
        public Intent getSendIntent(GoogleApiClient apiClient, int type, byte[] payload, int requestLifetimeDays, Bitmap icon, String description) {
            return intent(apiClient, "com.google.android.gms.games.SEND_REQUEST").putExtra("type", type)
                    .putExtra("payload", payload).putExtra("lifetime", requestLifetimeDays).putExtra("description", description);
        }

        public Intent getInboxIntent(GoogleApiClient apiClient) {
            return intent(apiClient, "com.google.android.gms.games.SHOW_REQUEST_INBOX");
        }
    }

    public static final class QuestsApi {
        public Intent getQuestsIntent(GoogleApiClient apiClient, int[] questSelectors) {
            return intent(apiClient, "com.google.android.gms.games.SHOW_QUESTS").putExtra("quest_selectors", questSelectors);
        }
    }

    public static final class SnapshotsApi {
        public Intent getSelectSnapshotIntent(GoogleApiClient apiClient, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
            return intent(apiClient, "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title)
                    .putExtra("allow_create", allowAddButton).putExtra("allow_delete", allowDelete).putExtra("max_snapshots", maxSnapshots);
        }
    }
}
