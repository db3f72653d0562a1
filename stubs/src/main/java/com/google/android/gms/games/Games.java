/** Stand-in for the Google Play games entry point: a local player, achievements and leaderboards kept in memory. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Games {
	/** The games API token passed to addApi. */
	public static final Object API = "Games.API";
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Players Players = new Players();

	/**
	 * A new random id each process, whereas Google's player id stays the same for an account.
	 */
	private static final String PLAYER_ID = String.valueOf(1000000000L + new SecureRandom().nextInt(Integer.MAX_VALUE));
	private static final String SUFFIX = PLAYER_ID.substring(6);

	/** The signed-in account name. */
	public static String getCurrentAccountName(GoogleApiClient client) {
		client.checkConnected();
		String account = "player" + SUFFIX + "@example.com";
		log("accountName " + account);
		return account;
	}

	/** Signs the player out. */
	public static void signOut(GoogleApiClient client) {
		client.checkConnected();
		log("signOut player " + PLAYER_ID);
	}

	/** Games options; builder() gives a fresh one to set up, setShowConnectingPopup sets its popups flag, build() finishes it. */
	public static final class GamesOptions {
		private boolean showPopups;

		public static GamesOptions builder() {
			log("options builder");
			return new GamesOptions();
		}

		public GamesOptions setShowConnectingPopup(boolean show) {
			showPopups = show;
			log("options showPopups " + show);
			return this;
		}

		public GamesOptions build() {
			log("options build");
			// Returns the same object, so later setters still change it, whereas Google's builder
			// makes a separate GamesOptions.
			return this;
		}

		@Override
		public String toString() {
			return "GamesOptions{showPopups=" + showPopups + "}";
		}
	}

	public static final class Achievements {
		private final Set<String> unlocked = ConcurrentHashMap.newKeySet();
		private final Map<String, Integer> steps = new ConcurrentHashMap<>();

		public Intent getAchievementsIntent(GoogleApiClient client) {
			client.checkConnected();
			log("achievements UI, unlocked " + unlocked);
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}

		public void unlock(GoogleApiClient client, String id) {
			client.checkConnected();
			unlocked.add(id);
			log("unlock achievement " + id);
		}

		public void increment(GoogleApiClient client, String id, int n) {
			client.checkConnected();
			// Sums without a cap and never unlocks, whereas Google's increment unlocks the
			// achievement once its total steps are reached.
			int total = steps.merge(id, n, Integer::sum);
			log("increment achievement " + id + " by " + n + " -> " + total);
		}

		/** Test hook. */
		public Set<String> getUnlocked() {
			return Set.copyOf(unlocked);
		}

		/** Test hook: summed increments per achievement. */
		public Map<String, Integer> getSteps() {
			return Map.copyOf(steps);
		}
	}

	public static final class Leaderboards {
		private final Map<String, Long> best = new ConcurrentHashMap<>();

		public Intent getLeaderboardIntent(GoogleApiClient client, String id) {
			client.checkConnected();
			log("leaderboard UI " + id + ", best " + best.get(id));
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
					.putExtra("com.google.android.gms.games.LEADERBOARD_ID", id);
		}

		public void submitScore(GoogleApiClient client, String id, long score) {
			client.checkConnected();
			long top = best.merge(id, score, Math::max);
			log("submit score " + score + " to " + id + ", best " + top);
		}

		/** Test hook: best score per leaderboard. */
		public Map<String, Long> getScores() {
			return Map.copyOf(best);
		}
	}

	public static final class Players {
		public Player getCurrentPlayer(GoogleApiClient client) {
			client.checkConnected();
			log("current player " + PLAYER_ID);
			return new Player();
		}
	}

	public static final class Player {
		public String getPlayerId() {
			log("player id " + PLAYER_ID);
			return PLAYER_ID;
		}

		public String getDisplayName() {
			log("player name Player" + SUFFIX);
			return "Player" + SUFFIX;
		}
	}

	private static void log(String line) {
		System.out.println("[Games] " + line);
	}
}
