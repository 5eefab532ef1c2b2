/*
 * Checks the license key against a server and keeps the license expiry date in the shared
 * settings. validateLicense waits for the machine id and sends the key, machine id and major
 * version as query parameters. It maps the JSON reply's status to a user message and a new or
 * cleared expiry date, and isLicenseActive then compares that date with the current time.
 * checkLicenseAsync runs the check on a new thread and opens the license dialog on the JavaFX
 * thread if no license is active afterwards. Light builds never have an active license and skip
 * the async check.
 */
package com.welleria.desktopapp;

import com.welleria.core.strings.StringDecoder;
import com.welleria.desktopapp.util.DesktopUtils;
import com.welleria.desktopapp.util.HttpUtil;
import com.welleria.desktopapp.util.Messages;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javafx.application.Platform;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseManager {

    /**
     * Decoded by StringDecoder at class load. The two parameter constants start with "&" because
     * they follow the key in the query.
     */
    public static final String LICENSE_URL_PREFIX = StringDecoder.decode("xjjfi:%%mmm&tuufqhjuvvusji&sec%iuhlysu%sxusaikrishyfjyed?fhetksjauo=");
    public static final        String MACHINE_ID_PARAM = "&" + StringDecoder.decode("cqsxyduxqix=");
    public static final        String VERSION_PARAM = "&" + StringDecoder.decode("cqzehVuhiyed=");

    public boolean isLicenseActive(){
        // A null d means no license is stored.
        if(DesktopApp.settings.d == null || DesktopApp.lightBuild){
            return false;
        }else {
            return new Date().before(DesktopApp.settings.d);
        }
    }

    public void checkLicenseAsync(){
        if(!DesktopApp.lightBuild){
            Thread thread = new Thread(() -> {
                // Runs off the FX thread because validateLicense blocks on the network and on the
                // machine id. The dialog goes through runLater because JavaFX UI must be touched
                // on the FX thread.
                checkLicense();

                if(!isLicenseActive()){
                    Platform.runLater(() -> {
                        DesktopApp.mainWindow.showLicenseDialog();
                    });

                }
            });
            thread.start();
        }
    }

    public String checkLicense() {
        return validateLicense(null);
    }

    /**
     * Trims, turns spaces into dashes and upper-cases with Locale.ROOT so the result does not
     * depend on the user's locale. For example, " ab cd " becomes "AB-CD".
     */
    private String normalizeKey(String key) {
        String newKey = key.trim();

        if(newKey.contains(" ")) {
            newKey = newKey.replace(" ", "-");
        }

        return newKey.toUpperCase(Locale.ROOT);
    }

    /**
     * A null key means the stored key is checked. Returns the message for the user, and updates or
     * clears settings.d as a side effect.
     */
    public String validateLicense(String key){
        if(key == null) {
            key = DesktopApp.settings.KEY;
        }

        key = normalizeKey(key);

        String message = "";

        // wait until machineId is available
        while(DesktopApp.machineId == null){
            DesktopUtils.sleep(20);
        }

        String[] response = new String[1];

        JSONObject obj = null;
        try{
            // The key is URL-encoded as UTF-8; the machine id is appended through its toString.
            response = HttpUtil.fetch(LICENSE_URL_PREFIX + URLEncoder.encode(key, "UTF-8")
                    + MACHINE_ID_PARAM + DesktopApp.machineId
                    + VERSION_PARAM + majorVersion());

            obj = new JSONObject(response[0]);
        }catch(Exception e){
            return message;
        }

        //  deeperror status
        int deeperrorStatus = obj.getInt("status");
        message = obj.getString("message");

        //  data object
        JSONObject data = obj.getJSONObject("data");
        int status = obj.getInt("status");

        // Must match the validUntil format. The date is parsed in the default time zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        switch (status){
            case 0:
                if(data.getBoolean("valid")){
                    try{
                        // On a valid key the server's message is returned. If the date does not
                        // parse, the previous d is kept.
                        DesktopApp.settings.d = format.parse(data.getString("validUntil"));
                    }catch(JSONException | ParseException e){
                        e.printStackTrace();
                    }

                }else{
                    message = Messages.get("license_expired_key");
                    DesktopApp.settings.d = null;
                }
                break;

            case 601:
                message = Messages.get("license_already_active_key");
                DesktopApp.settings.d = null;
                break;

            case 600:
                message = Messages.get("license_invalid_key");
                DesktopApp.settings.d = null;
                break;

            // For any other status, the server's message is returned and d is left as it was.
            default:
                break;
        }

        return message;
    }

    /**
     * The version needs a dot: without one, indexOf returns -1 and substring throws.
     */
    public static String majorVersion(){
        return DesktopApp.version.substring(0, DesktopApp.version.indexOf("."));
    }
}
