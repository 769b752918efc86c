/*
 * Tests ExportToSheets against a Sheets service on port 443, with shadows replacing Play services
 * availability and the account credential. The test calls StartGoogleSignin with rows, answers the
 * sign-in and consent activities through activity results, and waits until the service holds a
 * spreadsheet with values. A second export whose first row is empty must create no further
 * spreadsheet.
 */
package org.caldavo.Sheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.dalmevik.caldavo.Spark.AppLauncher;
import com.dalmevik.caldavo.Spark.MainActivity;
import com.dalmevik.stubs.SheetsServiceStandIn;
import com.dalmevik.stubs.ShadowGoogleAccountCredential;
import com.dalmevik.stubs.ShadowGoogleApiAvailability;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/** Rows exported to Google Sheets through the Play services and Sheets API stand-ins (stubs/). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowGoogleAccountCredential.class})
public class ExportToSheetsTest {

    @Test
    public void rowsReachANewSpreadsheetAfterSignInAndConsentButAnEmptyFirstRowMakesNone() throws Exception {
        SheetsServiceStandIn sheets = SheetsServiceStandIn.start(443, Paths.get("target/stubs/server.p12"));
        try {
            MainActivity activity = AppLauncher.launch().get();
            // A header row and one data row mixing text, decimals and a boolean; the service must
            // store them unchanged as Sheet1.
            List<List<Object>> rows = List.of(List.of("Time (s)", "Temperature (°C)", "Valid"), List.of(0.5, 21.25, true));

            // The engine's call; the user picks an account, then grants Sheets access on the consent screen.
            ExportToSheets.getInstance().StartGoogleSignin(rows);
            signIn(activity);
            // Sign-in succeeds first, then the app starts the consent screen, identified by the
            // shadow credential's CONSENT action; RESULT_OK stands for granting access.
            Intent consent = nextStarted(activity).intent;
            assertEquals(ShadowGoogleAccountCredential.CONSENT, consent.getAction());
            shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
            // The spreadsheet may exist before its values arrive, so the wait is for one with a
            // range filled in.
            assertTrue(AppLauncher.runUntil(() -> sheets.spreadsheets().values().stream().anyMatch(s -> !s.ranges.isEmpty()), 60000));
            assertEquals(1, sheets.spreadsheets().size());
            SheetsServiceStandIn.Spreadsheet spreadsheet = sheets.spreadsheets().values().iterator().next();
            assertEquals("EXPORT_DATA", spreadsheet.title);
            assertEquals(Map.of("Sheet1", rows), spreadsheet.ranges);

            ExportToSheets.getInstance().StartGoogleSignin(List.of(List.of(), List.of(1.0)));
            signIn(activity);
            // This wait is expected to time out: after sign-in, an empty first row must not create
            // a second spreadsheet.
            assertFalse(AppLauncher.runUntil(() -> sheets.spreadsheets().size() > 1, 3000));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            sheets.stop();
        }
    }

    /** Answers the sign-in screen MainActivity starts with a signed-in account, as Play services returns it. */
    private static void signIn(MainActivity activity) {
        IntentForResult signIn = nextStarted(activity);
        // The account travels in the result intent's "googleSignInAccount" extra.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount",
                GoogleSignInAccount.fromAccount(new Account("lab@example.com", "com.google"))));
    }

    private static IntentForResult nextStarted(MainActivity activity) {
        // The one-element array lets the polling lambda keep the intent it found, since the
        // activity may start it only after some delay.
        IntentForResult[] started = new IntentForResult[1];
        assertTrue(AppLauncher.runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 60000));
        return started[0];
    }
}
