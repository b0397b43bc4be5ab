/*
 * Collects the local broadcasts that match the given actions into a list, in the order they
 * arrive. It also lets tests look them up by the short name after the last dot, and poll until a
 * condition holds. The constructor registers the receiver with LocalBroadcastManager, so each
 * instance listens from the moment it is built. await runs Robolectric's main looper on each
 * round, so queued deliveries reach onReceive before the condition is checked.
 */
package com.ralsator.souratalkahfmichary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Records the local broadcasts of some actions, and waits for work on other threads. */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        // Adding the default category lets broadcasts whose intents carry that category still
        // match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Each action is cut to the part after its last dot, so "x.broadcast.DOWNLOADED" becomes
     * "DOWNLOADED". An action with no dot is kept whole, because lastIndexOf returns -1 and
     * substring(0) returns the whole string.
     */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    Intent last(String action) {
        // Scans newest first and matches only on a dot plus the name, so "ERROR" matches "x.ERROR"
        // but not "x.NOT_ERROR". Returns null when nothing matches.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().endsWith("." + action)) {
                return received.get(i);
            }
        }
        return null;
    }

    void await(String action) {
        await(() -> last(action) != null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) {
        // The deadline is checked only after the condition has failed, so a condition that first
        // holds on the last round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper runs the tasks queued there, which is where the local
            // broadcasts are handed to onReceive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The 10 ms pause gives worker threads time to progress between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, so callers that pass lambdas need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
    }
}
