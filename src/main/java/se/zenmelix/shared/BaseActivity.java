/*
 * Gives each app a shared base activity. onCreate builds a page pager from the subclass's pages
 * and registers a receiver that hands "send_to_gateway" broadcasts to the subclass's
 * onSendToGateway. It then runs the subclass's gateway hook and starts the license flow, which
 * either sends a license request built from stored preferences or first asks for a call sign, with
 * an account email fetched through the picker when none is stored. Gateway results come back
 * through showGatewayMessage, which shows toasts, updates the license flag and relays messages to
 * every page. The license flag and email are static, so every instance in the process shares them.
 */
package se.zenmelix.shared;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;

import se.zenmelix.rrcshared.R;

public abstract class BaseActivity extends FragmentActivity {
    /**
     * Set through set_licensed, which showGatewayMessage calls for its license results.
     */
    static boolean _isLicensed = false;
    public static boolean is_licensed() { return _isLicensed; }
    public static void set_licensed(boolean val) { _isLicensed = val; }

    /**
     * Starts empty and is filled from the "email" preference or from the account picker result.
     */
    static String _email = "";
    public static String get_email() { return _email; }

    protected Pages pages = null;
    protected AudioManager audio;

    /**
     * Tags the account picker request so onActivityResult can tell its result apart from others.
     */
    private static final int REQUEST_CODE_EMAIL = 1;
    // Forwards "send_to_gateway" broadcasts to the gateway.
    private BroadcastReceiver _rxMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // cmd falls back to 0 and data to null when the intent lacks those extras.
            if (intent.getAction().equals("send_to_gateway")) {
                int cmd = intent.getIntExtra("cmd", 0);
                Bundle data = intent.getBundleExtra("data");
                onSendToGateway(cmd, data);
            }
        }
    };

    /**
     * Returns true for the two volume keys and the back key so the press counts as handled; every
     * other key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Both volume keys adjust the music stream and show the system volume UI.
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back sends the whole task to the background instead of finishing the activity,
                // so onDestroy and the gateway unbind do not run on this press.
                moveTaskToBack (true);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }


    /**
     * Subclass hooks: onCreate calls onAddPages, onGatewayBound and onCreationDone in that order,
     * and onDestroy calls onGatewayUnBound.
     */
    protected abstract void onGatewayBound();
    protected abstract void onGatewayUnBound();
    /**
     * Passed as the app id in the license request.
     */
    protected abstract int getAppID();

    protected abstract void onAddPages(Pages pages);
    protected abstract void onCreationDone();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baseactivity);

        // Pages are added before the adapter is attached, so the pager sees the full page list
        // from its first layout.
        pages = new Pages(getSupportFragmentManager());
        ViewPager vp = findViewById(R.id.pager);
        onAddPages(pages);
        vp.setAdapter(pages);
        vp.addOnPageChangeListener(pages);
        // Paired with unregisterReceiver in onDestroy; the filter's action is the same one the
        // receiver checks.
        registerReceiver(_rxMessage, new IntentFilter("send_to_gateway"));

        // Mute the microphone and route audio to the speaker.
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.setMicrophoneMute(true);
        audio.setSpeakerphoneOn(true);

        onGatewayBound();

        onCreationDone();

        // A user counts as defined once both the call sign and the "user" preference are stored;
        // otherwise only the call sign prompt runs here.
        if(isUserDefined()) {
            sendLicenseRequest();
        } else {
            enterCallSign();
        }
    }

    @Override
    protected void onDestroy() {
        onGatewayUnBound();
        unregisterReceiver(_rxMessage);
        super.onDestroy();
    }

    public abstract  void onSendToGateway(int cmd, Bundle data);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful picker result is handled; a cancelled pick leaves _email as it was.
        if (requestCode == REQUEST_CODE_EMAIL && resultCode == RESULT_OK) {
            // The chosen account name is stored under "email", the key that requestGoogleMail and
            // sendLicenseRequest read.
            _email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed = p.edit();
            ed.putString("email", _email);
            ed.apply();
            sendLicenseRequest();
        }
    }

    /**
     * Loads the stored email into _email and opens the picker only when that value is empty; with
     * a stored email nothing more happens.
     */
    protected void requestGoogleMail() {
        try {
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            p.getAll();
            _email = p.getString("email", "");
            if(_email == null || _email.isEmpty()) {
                // The picker lists only accounts of type "com.google", and its result returns to
                // onActivityResult under REQUEST_CODE_EMAIL.
                Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                        new String[] {"com.google"}, false, null, null, null, null);
                startActivityForResult(intent, REQUEST_CODE_EMAIL);
            }
        } catch (ActivityNotFoundException e) {
            // A missing picker activity is only logged, and the email stays empty.
            Log.e("DEBUG", e.getMessage());
        }
    }

    /**
     * Hands the same Message object to each page in index order; every adapter item must be a Page
     * or the cast throws ClassCastException.
     */
    protected void gatewayMessageToPages(Message msg) {
        for (int pageNumber = 0; pageNumber<pages.getCount(); pageNumber++) {
            Page page = (Page) pages.getItem(pageNumber);
            page.onMessageFromGateWay(msg);
        }
    }

    protected void showGatewayMessage(Message msg) {
        String msgTxt = "";
        // peekData returns null rather than creating a bundle when the message carries none.
        // Example: a NO_ANSWER message with "msg" set to "timeout" shows "No answer: timeout";
        // only the no-answer and SIP error toasts use this suffix.
        Bundle b = msg.peekData();
        if(b != null) {
            if(b.containsKey("msg")) {
                msgTxt = ": " + b.getString("msg");
            }
        }

        // Named Results codes and bare numbers share this switch, so every label must differ or
        // the switch does not compile; codes without a case are ignored.
        switch (msg.what) {
            case Results.NO_ANSWER:
                Toast.makeText(getApplication(), "No answer" + msgTxt, Toast.LENGTH_LONG).show();
                break;

            case Results.BUSY:
                Toast.makeText(getApplication(), "Busy", Toast.LENGTH_LONG).show();
                break;

            case Results.SIP_ERROR:
                Toast.makeText(getApplication(), "SIP error" + msgTxt, Toast.LENGTH_LONG).show();
                break;

            case Results.CONNECTED:
                Toast.makeText(getApplication(), "Connected", Toast.LENGTH_LONG).show();
                {
                    Message m = Message.obtain();
                    m.what = NanoMessage.InCall;
                    gatewayMessageToPages(m);
                }
                break;

            case Results.DISCONNECTED:
                {
                    Message m = Message.obtain();
                    m.what = NanoMessage.CallEnded;
                    gatewayMessageToPages(m);
                }
                break;

            case Results.AUDIO_ERROR:
                Toast.makeText(getApplication(), "Audio Error", Toast.LENGTH_LONG).show();
                break;

            case Results.SIP_NOT_SUPPORTED:
                Toast.makeText(getApplication(), "SIP not supported on this device", Toast.LENGTH_LONG).show();
                break;

            case Results.SIP_FROM_MISSING:
                Toast.makeText(getApplication(), "SIP From is missing", Toast.LENGTH_LONG).show();
                break;

            // On service connection this either confirms registration or, when not licensed,
            // starts the email lookup.
            case Results.SERVICE_CONNECTED:
                _register();
                break;

            // Marks the app licensed and notifies the pages with a new message whose what is 503.
            case 8:
                {
                    set_licensed(true);
                    Message m = Message.obtain();
                    m.what = 503;
                    gatewayMessageToPages(m);
                }
                break;

            // Unlike the other license cases, the gateway's own message is passed on to the pages
            // unchanged.
            case 9:
                set_licensed(false);
                gatewayMessageToPages(msg);
                break;

            case Results.SERIAL_ERROR:
                Toast.makeText(getApplication(), "Serial Error", Toast.LENGTH_LONG).show();
                break;

            // Configuration errors
            case Results.SERIAL_INVALID_PORT:
                Toast.makeText(getApplication(), "Invalid SIP port", Toast.LENGTH_LONG).show();
                break;

            case Results.AUDIO_INVALID_PORT:
                Toast.makeText(getApplication(), "Invalid Audio port", Toast.LENGTH_LONG).show();
                break;


            // This case and the three after it each show their own toast, clear the license flag
            // and send the pages a new message with what 504.
            case 401:
                Toast.makeText(getApplication(), "Invalid Service License", Toast.LENGTH_LONG).show();
                set_licensed(false);
                {
                    Message m = Message.obtain();
                    m.what = 504;
                    gatewayMessageToPages(m);
                }
                break;

            case 402:
                Toast.makeText(getApplication(), "Service License Trial Period Has Expired", Toast.LENGTH_LONG).show();
                set_licensed(false);
                {
                    Message m = Message.obtain();
                    m.what = 504;
                    gatewayMessageToPages(m);
                }
                break;

            case 501:
                Toast.makeText(getApplication(), "Invalid App License", Toast.LENGTH_LONG).show();
                set_licensed(false);
                {
                    Message m = Message.obtain();
                    m.what = 504;
                    gatewayMessageToPages(m);
                }
                break;

            case 502:
                Toast.makeText(getApplication(), "App Trial Period Has Expired", Toast.LENGTH_LONG).show();
                set_licensed(false);
                {
                    Message m = Message.obtain();
                    m.what = 504;
                    gatewayMessageToPages(m);
                }
                break;

            // Same effect as case 8: the flag is set and the pages get a message with what 503.
            case 504:
                {
                    set_licensed(true);
                    Message m = Message.obtain();
                    m.what = 503;
                    gatewayMessageToPages(m);
                }
                break;
        }
    }

    /**
     * Called on SERVICE_CONNECTED; when licensed the toast text is fixed and names no account.
     */
    private void _register() {
        if (is_licensed()) {
            Toast toast = Toast.makeText(getApplicationContext(), "Registered to ", Toast.LENGTH_LONG);
            toast.show();
        } else {
            requestGoogleMail();
        }
    }


    /**
     * Both "callsign" and "user" must be non-empty; the empty-string defaults make a missing key
     * count as unset.
     */
    boolean isUserDefined() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        String callsign = p.getString("callsign", "");
        String email = p.getString("user", "");

        boolean ret = true;
        // Check that all fields are set
        if(callsign == null || callsign.isEmpty() == true) { ret = false; }
        if(email.isEmpty() == true) { ret = false; }
        return ret;
    }

    /**
     * Sends command 8 through onSendToGateway with the stored email and call sign, which are empty
     * strings when absent, plus the device key, the app version and this app's id.
     */
    void sendLicenseRequest() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        String callsign = p.getString("callsign", "");
        String email = p.getString("email", "");
        onSendToGateway(8,
                        LicQuery.ToBundle(email,
                                callsign,
                                LicenseKey.to_string(getApplicationContext()),
                                Version.get_version(getApplicationContext()),
                                getAppID()));
    }

    /**
     * With the "in_call" preference set, pages get a message with what 505 and nothing is shown;
     * otherwise a toast appears and the call sign prompt opens.
     */
    void licensed() {
        boolean inCall = getPreferences(MODE_PRIVATE).getBoolean("in_call", false);
        if(inCall) {
            // A call is marked as ongoing: notify the pages as connected.
            Message msg = Message.obtain();
            msg.what = 505;
            gatewayMessageToPages(msg);
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), "License is invalid or has expired", Toast.LENGTH_LONG);
            toast.show();
            // The email lookup and a new license request follow only if a call sign is already
            // stored when the dialog opens.
            boolean call_sign_changed = enterCallSign();
            if (call_sign_changed == true) {
                requestGoogleMail();
                sendLicenseRequest();
            }
        }
    }

    /**
     * Opens a non-blocking call sign dialog; only OK writes the text, as typed and possibly empty,
     * to the "callsign" preference.
     */
    boolean enterCallSign() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Registering App");
        alert.setMessage("Enter your Call Sign");

        final EditText input = new EditText(getApplicationContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.requestFocus();
        alert.setView(input);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText();
                SharedPreferences p = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor ed = p.edit();
                ed.putString("callsign", value.toString());
                ed.apply();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        AlertDialog dialog = alert.create();
        // Asks for the soft keyboard to appear with the dialog so the user can type at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // show() returns before the user answers, so this reports whether a call sign was stored
        // before the dialog, not what the user enters.
        return getPreferences(MODE_PRIVATE).getString("callsign", "").isEmpty() ? false:true;
    }


    /**
     * Prompts for a call sign only; no license request follows from here.
     */
    void notLicensed() {
        enterCallSign();
    }

    /**
     * Asks every page to refresh its SIP form.
     */
    void fillSipForm() {
        Message msg = Message.obtain();
        msg.what = NanoMessage.UpdateSipForm;
        gatewayMessageToPages(msg);
    }
}
