package com.zennoria.divememory.legacy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zennoria.divememory.R;
import com.zennoria.divememory.legacy.common.Util;
import com.loopj.android.http.AsyncHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    public static final String BASE_URL = "https://www.app-server.example";

    /**
     * Static, so one client, one progress dialog and one error message are shared by every
     * activity.
     */
    private static AsyncHttpClient mHttp; // Asynchronous http client
    private static ProgressDialog mLoading; // Indicates the progress to the user
    private static String mErrorMessage; // Last error message

    protected Context mContext; // Context

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading dialog is a window of the activity that showed it, so it goes with it
        if (mLoading != null)
            mLoading.dismiss();
        mLoading = null;
    }

    // Get instance of the Asynchronous http client
    public static AsyncHttpClient getHttp(Context context) {
        // Create only if it doesn't exists yet
        if (mHttp == null) {
            // Created once; later calls reuse this client and its timeout.
            mHttp = new AsyncHttpClient();
            mHttp.setTimeout(30000); // 30 seconds
        }
        // If a context has been given, take the loading progress in front
        if (context != null) {
            // Each call with a context shows a new dialog in place of the stored one, which is
            // dismissed first; the first answer, in getResult or Error, dismisses the one left.
            if (mLoading != null)
                mLoading.dismiss();
            mLoading = ProgressDialog.show(context, "", context.getResources().getString(R.string.loading_server), true);
        }
        return mHttp;
    }

    // Get the last error message
    public static String getErrorMessage() { return mErrorMessage; }

    // Get the result from the server
    public static boolean getResult(JSONObject j) {
        // Stop the show, the server returned something
        if (mLoading != null)
            mLoading.dismiss();
        // Cleared so a later call does not dismiss the same dialog again.
        mLoading = null;
        try {
            // Expects {"result":{"success":bool,"message":string}}; a missing key or wrong type
            // counts as failure.
            JSONObject result = j.getJSONObject("result");
            boolean success = result.getBoolean("success");
            if (!success) {
                // No success means getting the error message
                mErrorMessage = result.getString("message");
            }
            return success;
        } catch (JSONException e) {
            // Parsing the json failed
            mErrorMessage = e.getMessage();
            return false;
        }
    }
    // Get the json object from the data of the response
    public static JSONObject getData(JSONObject j) {
        try {
            return j.getJSONObject("data");
        } catch (JSONException e) {
            // Parsing the json failed
            mErrorMessage = e.getMessage();
            // A null return signals failure; the reason is then in getErrorMessage.
            return null;
        }
    }
    // Get the integer data from response
    public static int getDataInt(JSONObject j) {
        try {
            return j.getInt("data");
        } catch (JSONException e) {
            // Parsing the json failed
            mErrorMessage = e.getMessage();
            // A -1 return signals failure, but a real data value of -1 looks the same.
            return -1;
        }
    }

    // Alert user on error and get the message from the Throwable object
    public void Error(Throwable t) {
        Error(t.getMessage());
    }
    // Alert user with an error message
    public void Error(String msg) {
        // Stop the show, there was an error
        if (mLoading != null)
            mLoading.dismiss();
        mLoading = null;
        // Error handling priority is given to any message sent
        if (msg == null || msg.length() == 0) // No message defined
            msg = mErrorMessage;
        Util.hideProgress(); // No progress anymore
        Util.hideSpinner(); // No spinning progress anymore
        if (!isDestroyed()) // A destroyed activity has no window to show the alert in
            Util.alert(this, R.string.error, msg);
    }

}
