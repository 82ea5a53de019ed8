/*
 * Runs a settings screen that shows ten menu entries in a grid and opens a dialog or another
 * activity for the one the user picks. onCreate must run first, because it loads the private
 * preferences file named by Config.bundleId, the stored account and the local database writer, and
 * every dialog and the sign-out handler read these fields later. Choices are saved as strings in
 * that preferences file, and the player, resize mode and parental PIN are also copied into static
 * Config fields so that code in the same process sees them at once. Sign-out removes the
 * account-related preference keys, deletes the stored account, clears the local database and
 * returns to the splash screen.
 */
package com.synolix.tvstreamingpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.synolix.tvstreamingpro.SpeedTest.SpeedTestActivity;
import com.synolix.tvstreamingpro.UpdateContents.UpdateContents;
import com.synolix.tvstreamingpro.UpdateContents.UpdateTvVodSeries;
import com.synolix.tvstreamingpro.Util.Config;
import com.synolix.tvstreamingpro.Util.ScreenMetrics;
import com.synolix.tvstreamingpro.database.AccountStore;
import com.synolix.tvstreamingpro.database.LocalDbWriter;
import com.synolix.tvstreamingpro.model.ServerAccount;

/**
 * Each dialog method builds a fresh AlertDialog from its own layout on every call, and nothing is
 * cached between calls, so opening the same entry twice gives two separate dialogs with separate
 * listeners.
 */
public class SettingsMenuActivity extends Activity {
    /**
     * Holds this activity and serves as the Context for inflaters, dialog builders, the
     * preferences file and the database helpers.
     */
    Context context = this;
    /**
     * Set in onCreate; it supplies the account shown in the account dialog and deletes it on
     * sign-out.
     */
    AccountStore dbHelper;
    LocalDbWriter localDb;
    /**
     * Read once in onCreate and not refreshed afterwards, so the account dialog shows the username
     * as it was when the screen opened.
     */
    ServerAccount accountInfo;
    SharedPreferences prefs;
    /**
     * Filled in onCreate from ScreenMetrics, and the dp values are truncated to whole numbers by
     * the int cast.
     */
    int screenWidth, screenHeight;
    float screenDensity;
    GridView gridView;
    ProgressDialog progressDialog;
    /**
     * The grid position indexes this array, and the click handler in onCreate dispatches on the
     * string at that position, so each label must match its tested string exactly. menuIcons is
     * paired with it by index, so both arrays need the same length and order.
     */
    String[] menuItems = {"APP", "ACCOUNT", "VIDEO SIZE", "PLAYER", "STREAM TYPE", "UPDATE CONTENT", "PARENTAL", "SPEED TEST", "SUPPORT", "SIGN OUT"};
    int[] menuIcons = {R.drawable.logo, R.drawable.set_account, R.drawable.set_videosize, R.drawable.set_player, R.drawable.set_stream_type, R.drawable.set_update, R.drawable.set_parentel, R.drawable.set_speedtest, R.drawable.set_support, R.drawable.set_signout};


    /**
     * Asks for confirmation before signing out. On YES the listed keys are removed, then the
     * account row and local database are cleared, and the splash screen is started. The
     * whichplayer, video_resize, streamFormat-independent parental_contorl keys are not in the
     * removal list, so the player, resize and PIN choices survive a sign-out.
     */
    private void showSignOutDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsMenuActivity.this);
        dialog.setTitle("Confirmation!");
        dialog.setMessage("Are you sure?");
        dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("streamUrl");
                editor.remove("streamFormat");
                editor.remove("timezone");
                editor.remove("message");
                editor.remove("is_trial");
                editor.remove("max_connections");
                editor.remove("exp_date");
                editor.remove("status_acc");
                editor.remove("appname");
                editor.remove("appkey");
                editor.remove("customerid");
                editor.remove("expire");
                editor.remove("status_app");
                editor.remove("support_email");
                editor.remove("support_phone");
                editor.remove("portal");
                editor.remove("portal2");
                editor.remove("portal3");
                editor.remove("tvvodseries_dl_time");
                editor.remove("epg_dl_time");
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the splash screen started below already sees the keys as removed.
                editor.apply();
                // The stored account is deleted after the preference edit, so the account table
                // and the local content database are both empty before the app restarts at the
                // splash screen.
                dbHelper.deleteAccount();
                localDb.clearAll();
                dialog.dismiss();

                // finish removes this screen from the back stack, so pressing back on the splash
                // screen cannot return to settings for an account that no longer exists.
                Intent intent = new Intent(SettingsMenuActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // NO only closes the dialog; no preference, account row or database content is touched.
        dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Shows one line of text with a single OK button and is used as feedback after each setting
     * change. Each call creates a new dialog, so back-to-back calls stack dialogs on top of each
     * other.
     */
    private void showMessageDialog(String message) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.xcip_dialog_single_btn, null);
        final AlertDialog alertD = new AlertDialog.Builder(context).create();
        // The ARGB colour has alpha 0x4f, about 31 percent, over black, which gives the dialog a
        // translucent dark background instead of the default frame; the other dialogs use the same
        // value.
        alertD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertD.setView(promptView);
        TextView txtTitle = (TextView) promptView.findViewById(R.id.txt_title_xd);
        txtTitle.setText(message);
        Button btnYes = (Button) promptView.findViewById(R.id.button_yes);
        btnYes.setText("OK");
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertD.dismiss();
            }
        });
        alertD.show();
    }

    /**
     * Shows app details from the preferences file. The appname, appkey and customerid keys must be
     * present, because getString returns the null default for a missing key and toUpperCase on it
     * would throw a NullPointerException before the dialog appears.
     */
    private void showAppInfoDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.xcip_dialog_show_app, null);
        final AlertDialog alertD = new AlertDialog.Builder(context).create();
        alertD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertD.setView(promptView);

        TextView txtAppname = (TextView) promptView.findViewById(R.id.txt_appname_d);
        TextView txtApkVer = (TextView) promptView.findViewById(R.id.txt_ver_d);
        TextView txtLicenseKey = (TextView) promptView.findViewById(R.id.txt_license_d);
        TextView txtCustomerId = (TextView) promptView.findViewById(R.id.txt_cid_d);
        TextView txtExpDate = (TextView) promptView.findViewById(R.id.txt_expire_d);
        TextView txtAppStatus = (TextView) promptView.findViewById(R.id.txt_status_d);

        TextView txtAppnameLabel = (TextView) promptView.findViewById(R.id.txt_appname_d_label);
        TextView txtApkVerLabel = (TextView) promptView.findViewById(R.id.txt_ver_d_label);
        TextView txtLicenseKeyLabel = (TextView) promptView.findViewById(R.id.txt_license_d_label);
        TextView txtCustomerIdLabel = (TextView) promptView.findViewById(R.id.txt_cid_d_label);
        TextView txtExpDateLabel = (TextView) promptView.findViewById(R.id.txt_expire_d_label);
        TextView txtAppStatusLabel = (TextView) promptView.findViewById(R.id.txt_status_d_label);


        txtAppname.setText(prefs.getString("appname", null).toUpperCase());
        // The key is upper-cased and only its last 12 characters are shown after four asterisks;
        // for a 20-character key ABCDEFGH1234567890XY, substring(8) gives ****1234567890XY. A key
        // shorter than 12 characters makes substring throw.
        String getLicense = prefs.getString("appkey", null).toUpperCase();
        txtLicenseKey.setText("****" + getLicense.substring(getLicense.length() - 12));
        txtCustomerId.setText(prefs.getString("customerid", null).toUpperCase());
        txtExpDate.setText(prefs.getString("expire", null));
        txtAppStatus.setText(prefs.getString("status_app", null));

        // If the package lookup fails, the exception is only printed and the version label keeps
        // its layout text, so the dialog still opens.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // The label is Config.userAgent followed by versionName in parentheses.
            txtApkVer.setText(Config.userAgent + " (" + version + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Button btnYes = (Button) promptView.findViewById(R.id.button_yes);
        btnYes.setText("OK");
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertD.dismiss();
            }
        });
        alertD.show();
    }

    /**
     * Shows the account from accountInfo and the account keys in preferences, replacing raw
     * sentinel values with readable text. accountInfo and every key read here must be present,
     * since each value is upper-cased before it is compared.
     */
    private void showAccountDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.xcip_dialog_show_account, null);
        final AlertDialog alertD = new AlertDialog.Builder(context).create();
        alertD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertD.setView(promptView);

        TextView txtUsername = (TextView) promptView.findViewById(R.id.txt_username_d);
        TextView txtMessage = (TextView) promptView.findViewById(R.id.txt_message_d);
        TextView txtTrialAccount = (TextView) promptView.findViewById(R.id.txt_trail_d);
        TextView txtMaxCon = (TextView) promptView.findViewById(R.id.txt_maxcon_d);
        TextView txtAccExp = (TextView) promptView.findViewById(R.id.txt_expire_d);
        TextView txtAccStatus = (TextView) promptView.findViewById(R.id.txt_status_d);

        TextView txtUsernameLabel = (TextView) promptView.findViewById(R.id.txt_username_d_label);
        TextView txtMessageLabel = (TextView) promptView.findViewById(R.id.txt_message_d_label);
        TextView txtTrialAccountLabel = (TextView) promptView.findViewById(R.id.txt_trail_d_label);
        TextView txtMaxConLabel = (TextView) promptView.findViewById(R.id.txt_maxcon_d_label);
        TextView txtAccExpLabel = (TextView) promptView.findViewById(R.id.txt_expire_d_label);
        TextView txtAccStatusLabel = (TextView) promptView.findViewById(R.id.txt_status_d_label);


        txtUsername.setText(accountInfo.getUsername().toUpperCase());
        String message = prefs.getString("message", null).toUpperCase();
        // An empty message string is shown as No Messages; any other message is shown upper-cased.
        txtMessage.setText(message.equals("") ? "No Messages" : message);
        String getTrial = prefs.getString("is_trial", null).toUpperCase();
        // An is_trial value of 0 is shown as a sentence, and any other value is shown as the raw
        // upper-cased string.
        txtTrialAccount.setText(getTrial.equals("0") ? "This is not Trial Account." : prefs.getString("is_trial", null).toUpperCase());
        String maxConnections = prefs.getString("max_connections", null).toUpperCase();
        // A max_connections value of 0 means no limit and is shown as Unlimited Connections; e.g.
        // 2 is shown as 2.
        txtMaxCon.setText(maxConnections.equals("0") ? "Unlimited Connections" : maxConnections);
        String getExpDate = prefs.getString("exp_date", null).toUpperCase();
        // The comparison uses the upper-cased value, so both null and NULL from the server mean No
        // Expiration. Any other value is passed to Config.formatTimestamp in its original,
        // non-upper-cased form.
        txtAccExp.setText(getExpDate.equals("NULL") ? "No Expiration" : String.valueOf(Config.formatTimestamp(prefs.getString("exp_date", null))));
        txtAccStatus.setText(prefs.getString("status_acc", null).toUpperCase());

        Button btnYes = (Button) promptView.findViewById(R.id.button_yes);
        btnYes.setText("OK");
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertD.dismiss();
            }
        });
        alertD.show();
    }

    /**
     * Lets the user choose between two players. Player One stores EXO and Player Two stores IJK,
     * both under the whichplayer key. This layout has two choice buttons and a cancel button, and
     * the stream-type and update dialogs reuse it.
     */
    private void showPlayerDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.xciptv_dialog_select_player, null);
        final AlertDialog alertD = new AlertDialog.Builder(context).create();
        alertD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertD.setView(promptsView);
        TextView txtSelected = (TextView) promptsView.findViewById(R.id.txt_player_selected);
        TextView txtMessage = (TextView) promptsView.findViewById(R.id.txt_title);
        // The current choice is read from Config.playerType, not from the whichplayer preference.
        // Any value other than "IJK" is shown as Player One.
        String selectedPlayer = Config.playerType;
        // For example, a Config.playerType of EXO or an empty string both show the Player One
        // text.
        String show = selectedPlayer.equals("IJK") ? "Player Two is your Default Player" : "Player One is your Default Player";
        txtSelected.setText(show);
        Button btnOne = (Button) promptsView.findViewById(R.id.btn_player_one);
        btnOne.setText("Player One");
        btnOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                // The choice is stored in preferences and also copied to Config.playerType below.
                // Both must be set so later reads in this process agree with what was saved.
                editor.putString("whichplayer", "EXO");
                // apply queues an asynchronous write and commit then writes the same edit
                // synchronously on the UI thread; in both cases the in-memory preferences already
                // hold the new value.
                editor.apply();
                editor.commit();
                // The choice dialog is dismissed before the confirmation message opens, so only
                // the message stays on screen.
                alertD.dismiss();
                showMessageDialog("Default Player has been changed to Player One.");
                txtSelected.setText("Player One is your Default Player");
                Config.playerType = "EXO";
            }
        });
        Button btnTwo = (Button) promptsView.findViewById(R.id.btn_player_two);
        btnTwo.setText("Player Two");
        btnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("whichplayer", "IJK");
                editor.apply();
                editor.commit();
                alertD.dismiss();
                showMessageDialog("Default Player has been changed to Player Two.");
                txtSelected.setText("Player Two is your Default Player");
                Config.playerType = "IJK";
            }
        });
        Button btnCancel = (Button) promptsView.findViewById(R.id.btn_cancel);
        btnCancel.setText("Cancel");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.show();
    }

    /**
     * Lets the user choose between MPEGTS, stored as ts, and HLS, stored as m3u8, under the
     * streamFormat key. Unlike the player and resize choices, nothing is copied into Config, so
     * code that needs the format has to read the preference.
     */
    private void showStreamTypeDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.xciptv_dialog_select_player, null);
        final AlertDialog alertD = new AlertDialog.Builder(context).create();
        alertD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertD.setView(promptsView);
        final TextView txtSelected = (TextView) promptsView.findViewById(R.id.txt_player_selected);
        TextView txtMessage = (TextView) promptsView.findViewById(R.id.txt_title);
        txtMessage.setText("Select Stream Type");
        // streamFormat must be present, because a missing key gives null and equals would throw.
        // Any stored value other than ts, including m3u8, shows the HLS text.
        String streamFormat = prefs.getString("streamFormat", null);
        String show = streamFormat.equals("ts") ? "MPEGTS (ts) is Selected" : "HLS (m3u8) is Selected";
        txtSelected.setText(show);
        Button btnOne = (Button) promptsView.findViewById(R.id.btn_player_one);
        btnOne.setText("Select MPEGTS");
        btnOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                // The values written here are the only ones this screen produces, so a later read
                // of streamFormat sees either ts or m3u8 unless some other code writes the key.
                editor.putString("streamFormat", "ts");
                editor.apply();
                editor.commit();
                alertD.dismiss();
                showMessageDialog("Default Stream type has been selected to MPEGTS (ts).");
                txtSelected.setText("MPEGTS (ts) is Selected");
            }
        });
        Button btnTwo = (Button) promptsView.findViewById(R.id.btn_player_two);
        btnTwo.setText("Select HLS");
        btnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("streamFormat", "m3u8");
                editor.apply();
                editor.commit();
                alertD.dismiss();
                showMessageDialog("Default Stream type has been selected to HLS (m3u8).");
                txtSelected.setText("HLS (m3u8) is Selected");
            }
        });
        Button btnCancel = (Button) promptsView.findViewById(R.id.btn_cancel);
        btnCancel.setText("Cancel");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.show();
    }

    /**
     * Offers two content refreshes through the shared two-button layout. Its title and selection
     * lines keep their layout text because this method never sets them.
     */
    private void showUpdateDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.xciptv_dialog_select_player, null);
        final AlertDialog alertD = new AlertDialog.Builder(context).create();
        alertD.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        alertD.setView(promptsView);
        Button btnOne = (Button) promptsView.findViewById(R.id.btn_player_one);
        btnOne.setText("TV, VOD & Series");
        btnOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the update activity starts, so it is not still
                // open when the user returns to settings.
                alertD.dismiss();
                Intent intent = new Intent(SettingsMenuActivity.this, UpdateTvVodSeries.class);
                startActivity(intent);
            }
        });
        Button btnTwo = (Button) promptsView.findViewById(R.id.btn_player_two);
        btnTwo.setText("Update All");
        btnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
                // Update All opens UpdateContents, and the first button opens UpdateTvVodSeries;
                // this method passes no extras to either.
                Intent intent = new Intent(SettingsMenuActivity.this, UpdateContents.class);
                startActivity(intent);
            }
        });
        Button btnCancel = (Button) promptsView.findViewById(R.id.btn_cancel);
        btnCancel.setText("Cancel");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });
        alertD.show();
    }

    /**
     * Shows five resize buttons and marks the saved one with a leading asterisk. Each button saves
     * its mode string under video_resize, sets Config.resizeMode, closes the dialog and confirms
     * with a message.
     */
    private void showVideoSizeDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.xciptv_dialog_video_size, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        dialog.setView(view);
        // Initialize buttons
        Button btnFill = (Button) view.findViewById(R.id.btn_fill_set);
        Button btnFit = (Button) view.findViewById(R.id.btn_fit_set);
        Button btnHeight = (Button) view.findViewById(R.id.btn_height_set);
        Button btnWidth = (Button) view.findViewById(R.id.btn_width_set);
        Button btnZoom = (Button) view.findViewById(R.id.btn_zoom_set);

        // Read the saved resize mode
        String resize = "RESIZE_MODE_FILL";
        // The contains check makes a missing key mean FILL, so on first use the FILL button is
        // marked.
        if (prefs.contains("video_resize")) {
            resize = prefs.getString("video_resize", null);
        }
        String selected = "";
        // Maps the stored constant to a button label, e.g. RESIZE_MODE_FIXED_WIDTH gives WIDTH. A
        // stored value that matches none of the five leaves selected empty, so no button is marked
        // and all keep their layout text.
        if (resize.equals("RESIZE_MODE_FILL")) {
            selected = "FILL";
        } else if (resize.equals("RESIZE_MODE_FIT")) {
            selected = "FIT";
        } else if (resize.equals("RESIZE_MODE_FIXED_WIDTH")) {
            selected = "WIDTH";
        } else if (resize.equals("RESIZE_MODE_FIXED_HEIGHT")) {
            selected = "HEIGHT";
        } else if (resize.equals("RESIZE_MODE_ZOOM")) {
            selected = "ZOOM";
        }
        // Mark the button of the currently selected mode
        if (selected.equals("FILL")) {
            // Only the chosen label gets the asterisk prefix, and the other four are reset to
            // plain text so that exactly one mark shows.
            btnFill.setText("* FILL");
            btnFit.setText("FIT");
            btnHeight.setText("HEIGHT");
            btnWidth.setText("WIDTH");
            btnZoom.setText("ZOOM");
        } else if (selected.equals("FIT")) {
            btnFill.setText("FILL");
            btnFit.setText("* FIT");
            btnHeight.setText("HEIGHT");
            btnWidth.setText("WIDTH");
            btnZoom.setText("ZOOM");
        } else if (selected.equals("HEIGHT")) {
            btnFill.setText("FILL");
            btnFit.setText("FIT");
            btnHeight.setText("* HEIGHT");
            btnWidth.setText("WIDTH");
            btnZoom.setText("ZOOM");
        } else if (selected.equals("WIDTH")) {
            btnFill.setText("FILL");
            btnFit.setText("FIT");
            btnHeight.setText("HEIGHT");
            btnWidth.setText("* WIDTH");
            btnZoom.setText("ZOOM");
        } else if (selected.equals("ZOOM")) {
            btnFill.setText("FILL");
            btnFit.setText("FIT");
            btnHeight.setText("HEIGHT");
            btnWidth.setText("WIDTH");
            btnZoom.setText("* ZOOM");
        }

        btnFill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each resize mode also sets Config.resizeMode: FILL and ZOOM set 1, FIT sets 0,
                // WIDTH sets 4 and HEIGHT sets 5. A new mode needs its own value here as well as
                // its own stored string.
                Config.resizeMode = 1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FILL");
                editor.apply();
                editor.commit();

                // The resize dialog is closed before the message opens, so reopening VIDEO SIZE
                // rebuilds the labels from the newly saved value.
                dialog.dismiss();
                showMessageDialog("Video Resize mode has been set to FILL");

            }
        });
        btnFit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.resizeMode = 0;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIT");
                editor.apply();
                editor.commit();

                dialog.dismiss();
                showMessageDialog("Video Resize mode has been set to FIT");
            }
        });
        btnWidth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.resizeMode = 4;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIXED_WIDTH");
                editor.apply();
                editor.commit();

                dialog.dismiss();
                showMessageDialog("Video Resize mode has been set to WIDTH");
            }
        });
        btnHeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.resizeMode = 5;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_FIXED_HEIGHT");
                editor.apply();
                editor.commit();

                dialog.dismiss();
                showMessageDialog("Video Resize mode has been set to HEIGHT");
            }
        });
        btnZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ZOOM and FILL give the same Config.resizeMode, so only the stored string tells
                // them apart when the dialog next marks the current mode.
                Config.resizeMode = 1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("video_resize", "RESIZE_MODE_ZOOM");
                editor.apply();
                editor.commit();

                dialog.dismiss();
                showMessageDialog("Video Resize mode has been set to ZOOM");
            }
        });
        dialog.show();

    }

    /**
     * Changes the parental PIN. The old PIN is checked against Config.defaultPin in memory, not
     * against the preferences file, and the new one is saved under the parental_contorl key and
     * copied into Config.defaultPin.
     */
    private void showParentalDialog() {
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(R.layout.xciptv_dialog_parental_control, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        dialog.setView(view);

        TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
        TextView txt_small = (TextView) view.findViewById(R.id.txt_small);
        TextView txt_old_pass = (TextView) view.findViewById(R.id.txt_old_pass_label);
        TextView txt_new_pass = (TextView) view.findViewById(R.id.txt_new_password_label);
        final EditText ed_old_pass = (EditText) view.findViewById(R.id.ed_old_password);
        final EditText ed_new_pass = (EditText) view.findViewById(R.id.ed_new_password);
        Button btnChange = (Button) view.findViewById(R.id.btn_change);
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: an empty old field gets an error, then an empty new
                // field gets an error, and only when both are filled is the old value compared;
                // any non-empty text is accepted as the new PIN.
                if (TextUtils.isEmpty(ed_old_pass.getText().toString())) {
                    ed_old_pass.setError("Old Password is Empty");
                } else {
                    if (TextUtils.isEmpty(ed_new_pass.getText().toString())) {
                        ed_new_pass.setError("New Password is Empty");
                    } else {
                        // For example, with Config.defaultPin 1234, entering 1234 and then 5678
                        // saves 5678 and updates Config.defaultPin, so a second change in the same
                        // session must give 5678 as the old PIN.
                        if (ed_old_pass.getText().toString().equals(Config.defaultPin)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("parental_contorl", ed_new_pass.getText().toString());
                            editor.apply();
                            editor.commit();
                            Config.defaultPin = ed_new_pass.getText().toString();
                            dialog.dismiss();
                            showMessageDialog("Password has been changed successfully!");
                        } else {
                            // On a wrong old PIN the parental dialog stays open behind the
                            // message, so the user can correct the entry without reopening it.
                            showMessageDialog("Old password is incorrect!");
                        }
                    }
                }
            }
        });

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setText("Cancel");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets up the fields that every dialog depends on before the grid can receive clicks, then
     * wires the grid to the dialog methods.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_menu);
        // Every dialog in this class reads and writes this one private preferences file, named by
        // Config.bundleId.
        prefs = context.getSharedPreferences(Config.bundleId, Context.MODE_PRIVATE);
        dbHelper = new AccountStore(context);
        localDb = new LocalDbWriter(context);
        // Reads the stored account once; the account dialog later uses it without reloading.
        accountInfo = dbHelper.getAccount();
        gridView = (GridView) findViewById(R.id.giveView);
        progressDialog = new ProgressDialog(context);

        // ScreenMetrics is given this activity, and its dp sizes are cast to int, so a width of
        // 960.5 dp is stored as 960.
        ScreenMetrics screenMetrics = new ScreenMetrics((Activity) context);
        screenWidth = (int) screenMetrics.getScreenWidthDp();
        screenHeight = (int) screenMetrics.getScreenHeightDp();
        screenDensity = screenMetrics.getDensity();

        // The adapter receives the label and icon arrays and builds one grid cell per index from
        // them.
        SettingsMenuAdapter adapter = new SettingsMenuAdapter(SettingsMenuActivity.this, menuItems, menuIcons);
        gridView.setAdapter(adapter);
        // The handler matches the label at the clicked position rather than the position itself,
        // so reordering menuItems and menuIcons together does not change which action each entry
        // runs. A label with no matching branch does nothing.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (menuItems[i].equals("APP")) {
                    showAppInfoDialog();
                } else if (menuItems[i].equals("ACCOUNT")) {
                    showAccountDialog();
                } else if (menuItems[i].equals("PLAYER")) {
                    showPlayerDialog();
                } else if (menuItems[i].equals("STREAM TYPE")) {
                    showStreamTypeDialog();
                } else if (menuItems[i].equals("VIDEO SIZE")) {
                    showVideoSizeDialog();
                } else if (menuItems[i].equals("PARENTAL")) {
                    showParentalDialog();
                } else if (menuItems[i].equals("UPDATE CONTENT")) {
                    showUpdateDialog();
                } else if (menuItems[i].equals("SPEED TEST")) {
                    Intent intent = new Intent(SettingsMenuActivity.this, SpeedTestActivity.class);
                    startActivity(intent);
                } else if (menuItems[i].equals("SUPPORT")) {
                    // Email and phone are joined with a newline; string concatenation turns a
                    // missing key into the text null in the message.
                    String support = prefs.getString("support_email", null) + "\n" + prefs.getString("support_phone", null);
                    showMessageDialog(support);
                } else if (menuItems[i].equals("SIGN OUT")) {
                    // Sign-out goes through a confirmation dialog, and nothing is cleared until
                    // the user picks YES.
                    showSignOutDialog();
                }
            }
        });
    }
}
