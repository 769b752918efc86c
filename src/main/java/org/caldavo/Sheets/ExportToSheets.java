/*
 * Exports a table of rows to a new Google spreadsheet, coordinating Google sign-in with the UI
 * through local broadcasts. StartGoogleSignin stores the rows. When Play services are available it
 * creates the sign-in client and registers the receiver once, then broadcasts the sign-in intent
 * for the UI to launch. The UI broadcasts the result back, the receiver turns it into an OAuth2
 * credential, and CreateSpreadSheet runs the upload on a new thread. attach must supply a Context
 * first, or every public call returns without doing anything.
 */
package org.caldavo.Sheets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesResponse;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExportToSheets {

    public static final String GOOGLE_SIGN_IN_REQUEST = "GOOGLE_SIGN_IN_REQUEST";
    public static final String GOOGLE_SIGN_IN_INTENT = "GOOGLE_SIGN_IN_INTENT";
    public static final String GOOGLE_SIGN_IN_INTENT_RESULT = "GOOGLE_SIGN_IN_INTENT_RESULT";
    public static final String GOOGLE_SIGN_IN_PARSE_INTENT = "GOOGLE_SIGN_IN_PARSE_INTENT";
    public static final String AUTHENTICATE_PARSE_INTENT = "AUTHENTICATE_PARSE_INTENT";
    public static final String AUTHENTICATE_PARSE_INTENT_RESULT = "AUTHENTICATE_PARSE_INTENT_RESULT";
    public static final String AUTHENTICATION_DENIED = "AUTHENTICATION_DENIED";
    public static final String AUTHENTICATE_SHEETS_REQUEST = "AUTHENTICATE_SHEETS_REQUEST";
    public static final String AUTHENTICATE_SHEETS_INTENT = "AUTHENTICATE_SHEETS_INTENT";

    private static ExportToSheets sInstance = null;
    private final static String TAG = ExportToSheets.class.getSimpleName();
    private Context mContext = null;
    private boolean mHasRegistered = false;
    private GoogleSignInClient mClient = null;
    private GoogleAccountCredential mCredential = null;
    /**
     * Rows to upload. They are read and written under the instance lock, set by StartGoogleSignin
     * and cleared to null only after a successful upload.
     */
    private List<List<Object>> mCurrentValues = null;

    /**
     * Handles the three actions registered in StartGoogleSignin. A sign-in result builds the
     * credential, a consent grant retries the upload, and a denial signs the client out.
     */
    private BroadcastReceiver mGoogleSignReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            if (GOOGLE_SIGN_IN_PARSE_INTENT.equals(action)) {
                // The UI is expected to put the sign-in activity's result Intent under
                // GOOGLE_SIGN_IN_INTENT_RESULT before sending GOOGLE_SIGN_IN_PARSE_INTENT.
                Intent data = intent.getParcelableExtra(GOOGLE_SIGN_IN_INTENT_RESULT);
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSigninResult(task);
            } else if (AUTHENTICATE_PARSE_INTENT.equals(action)) {
                CreateSpreadSheet();
            } else if (AUTHENTICATION_DENIED.equals(action)) {
                if (mClient != null) {
                    mClient.signOut();
                }
            }
        }
    };

    private ExportToSheets() { }

    /**
     * Wraps the whole table in a single ValueRange so one batchUpdate writes it. execute() blocks
     * on the network, so this is only called from the worker thread in mCreateSpreadsheet.
     */
    private BatchUpdateValuesResponse batchUpdateValues(Sheets service, String spreadsheetId, String range, String valueInputOption, List<List<Object>> data) throws IOException
    {
        List<ValueRange> list = new ArrayList();
        list.add(new ValueRange().setRange(range).setValues(data));
        BatchUpdateValuesRequest body = new BatchUpdateValuesRequest().setValueInputOption(valueInputOption).setData(list);
        return service.spreadsheets().values().batchUpdate(spreadsheetId, body).execute();
    }

    private void handleSigninResult(Task<GoogleSignInAccount> completedTask)
    {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled. The catch below
            // only logs it, so mCredential keeps its previous value.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            List<String> scopes = new ArrayList<>();
            scopes.add("https://www.googleapis.com/auth/spreadsheets");


            // The credential asks for the spreadsheets scope on behalf of the signed-in account,
            // and ExponentialBackOff retries token requests with growing delays.
            mCredential = GoogleAccountCredential.usingOAuth2(
                    mContext, scopes).setBackOff(
                    new ExponentialBackOff()).setSelectedAccount(account.getAccount());
            // Starts the upload at once. If the account has not yet granted the scope, the worker
            // broadcasts a consent request instead.
            CreateSpreadSheet();

            Log.d(TAG, "google sign-in succeeded");
        } catch (Exception e) {
            Log.w(TAG, "signInResult:failed code=" + e.getMessage());
        }
    }

    private static final String SPREADSHEET_ID = "spreadsheetId";


    /**
     * Runs on the thread started by CreateSpreadSheet, because the Sheets calls are blocking
     * network I/O.
     */
    private Runnable mCreateSpreadsheet = new Runnable() {
        @Override
        public void run() {
            try {
                // Holding the instance lock stops StartGoogleSignin from replacing mCurrentValues
                // during an upload, and makes concurrent workers run one after another.
                synchronized(ExportToSheets.this) {

                    // An empty table, or one whose first row is empty, produces no spreadsheet,
                    // and the rows are left in place.
                    if (mCurrentValues.size() <= 0)
                        return;

                    if (mCurrentValues.get(0).size() <= 0)
                        return;

                    HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
                    JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
                    Sheets service = new Sheets.Builder(httpTransport, jsonFactory, mCredential).build();
                    Spreadsheet spreadsheet = new Spreadsheet()
                            .setProperties(new SpreadsheetProperties()
                                    .setTitle("EXPORT_DATA"));
                    // setFields limits the response to the new spreadsheet's id, which is the only
                    // value used afterwards.
                    spreadsheet = service.spreadsheets().create(spreadsheet)
                            .setFields(SPREADSHEET_ID)
                            .execute();
                    // "USER_ENTERED" makes Sheets parse each cell as if it were typed, so "=1+1"
                    // becomes a formula and "42" a number. "Sheet1" targets the default first
                    // sheet of the new spreadsheet.
                    batchUpdateValues(
                            service,
                            spreadsheet.getSpreadsheetId(),
                            "Sheet1",
                            "USER_ENTERED",
                            mCurrentValues);

                    // Sign-out and clearing happen only after both calls succeed. On any exception
                    // the rows stay, so a later CreateSpreadSheet can retry with them.
                    if (mClient != null)
                        mClient.signOut();
                    mCurrentValues = null;
                }
            } catch (UserRecoverableAuthIOException ue) {
                // the user must grant Sheets access; hand the consent intent to the UI
                Intent intent = new Intent(AUTHENTICATE_SHEETS_REQUEST);
                // The receiver expects the UI to answer with AUTHENTICATE_PARSE_INTENT, which
                // reruns this upload, or with AUTHENTICATION_DENIED.
                intent.putExtra(AUTHENTICATE_SHEETS_INTENT, ue.getIntent());
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }  catch (Exception e) {
                Log.w(TAG, "export to sheets failed: " + e.getMessage());
            }
        }
    };

    /**
     * Returns silently until a context is attached and sign-in has produced a credential. Each
     * call starts a new thread.
     */
    public void CreateSpreadSheet()
    {
        if (mContext == null)
            return;

        if (mCredential == null)
            return;

        new Thread(mCreateSpreadsheet).start();
    }
    public void StartGoogleSignin(List<List<Object>> values)
    {
        if (mContext == null)
            return;

        // The client and the receiver registration are created only once. If Play services are
        // unavailable, mClient stays null, no sign-in broadcast is sent, and later calls check
        // availability again.
        if (mClient == null) {

            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
            if (result == ConnectionResult.SUCCESS) {

                // configure sign in
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();

                mClient = GoogleSignIn.getClient(mContext, gso);
                IntentFilter filter = new IntentFilter();
                filter.addAction(GOOGLE_SIGN_IN_PARSE_INTENT);
                filter.addAction(AUTHENTICATE_PARSE_INTENT);
                filter.addAction(AUTHENTICATION_DENIED);
                LocalBroadcastManager.getInstance(mContext).registerReceiver(mGoogleSignReceiver,filter);
            }
        }

        if (mClient != null) {
            Intent signIn = new Intent(GOOGLE_SIGN_IN_REQUEST);
            signIn.putExtra(GOOGLE_SIGN_IN_INTENT, mClient.getSignInIntent());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(signIn);
        }
        // The rows are stored after the sign-in broadcast is sent. They are still stored when no
        // client exists, and each call replaces any rows not yet uploaded.
        synchronized(this) {
            mCurrentValues = values;
        }
    }

    /**
     * Lazily creates the single shared instance on the first call, and later calls return that
     * same instance.
     */
    public static ExportToSheets getInstance() {
        if (sInstance == null) {
            sInstance = new ExportToSheets();
        }
        return sInstance;
    }

    /**
     * The attached context is used for registering the receiver, building the credential and
     * sending broadcasts.
     */
    public void attach(Context context) {
        mContext = context;
    }
    /**
     * After detach, StartGoogleSignin and CreateSpreadSheet return early. The receiver stays
     * registered, and the client and credential are kept.
     */
    public void detach() {
        mContext = null;
    }
}
