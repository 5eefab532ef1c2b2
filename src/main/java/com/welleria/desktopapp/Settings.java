/*
 * Holds user settings and license data and serializes them by hand through Externalizable.
 * writeExternal writes a format version int, then a single string containing the fields as JSON
 * passed through DesktopUtils.crypt. readExternal reads the version, applies the same crypt call
 * to the string and copies the values back. Any field not restored keeps its field-initializer
 * default. DesktopApp reads and writes these objects when it loads and saves settings.
 */
package com.welleria.desktopapp;

import com.welleria.core.strings.StringDecoder;
import com.welleria.desktopapp.util.DesktopUtils;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings implements Externalizable {

    private static Logger LOG = LoggerFactory.getLogger(Settings.class);

    /**
     * ObjectInputStream still checks this value against the stored class descriptor. Changing it
     * makes existing files fail to load, and DesktopApp then falls back to defaults.
     */
    private static final long serialVersionUID = -6317854206775832485L;

    // Version of the serialized settings format
    private static final int settings_version = 1;

    /**
     * Both path and settings are passed to crypt, in the same way when writing and when reading.
     */
    public static final  String path     = "./assets";
    public static final  String settings = StringDecoder.decode("iujjydwi");

    /**
     * The defaults chunkSize 512 and sourceScale 480 are among these values.
     */
    public static final int[] CHUNKSIZES = { 128, 256, 512, 1024, 2048 };
    public static final int[] SOURCE_SCALE_VALUES = { 128, 480, 1280, 1920, 3840, 0 };
    public static final float[] BRUSHSIZE_VALUES = { 0.3f, 0.5f, 1.0f, 2f, 3f };

    @Deprecated
    public boolean highQuality = true;
    public boolean firstScaleChange = true;

    public int chunkSize = 512;
    /**
     * Stored by ordinal, so reordering or inserting RenderType constants changes what existing
     * files mean.
     */
    public RenderType chosenRenderer = RenderType.artstyleAI;

    public boolean watermark = false;

    // For abstract painting
    public float abstractBrushSize = 1f;
    public float abstractStyleWeight = 1.0f;

    // For vincent painting
    public float vincentBrushSize = 1f;
    public float vincentStyleWeight = 0.5f;
    public boolean vincentUseAdain = false;

    // For artistic painting
    public float artisticBrushSize = 1f;
    public float artisticContentWeight = 5.0f;
    public float artisticStyleWeight = 100f;
    public int artisticStyleEpochs = 300;

    @Deprecated
    public boolean ARTISTIC_USE_GPU = false;

    public boolean trackingActive = false;

    public boolean checkForUpdates = true;

    @Deprecated
    public boolean webcamMode = false;
    @Deprecated
    public boolean sharpen = false;
    @Deprecated
    public boolean originalColors = false;
    @Deprecated
    public boolean greyScale = false;
    @Deprecated
    public boolean mirror = false;

    public int currentLocaleID = 0;

    public int sourceScale = 480;

    public String trid = null;
    public String KEY = "";
    /**
     * The license expiry set by LicenseManager. Null means no license.
     */
    public Date d = null;

    /**
     * Stored as path strings; a null directory is left out of the JSON.
     */
    public File lastOpenDir;
    public File lastSaveDir;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(settings_version);

        JSONObject json = new JSONObject();

        json.put("chunksize", this.chunkSize);
        json.put("chosenRenderer", this.chosenRenderer.ordinal());
        json.put("watermark", this.watermark);
        json.put("highQuality", this.highQuality);

        json.put("aBrushsize", this.abstractBrushSize);
        json.put("aAlpha", this.abstractStyleWeight);

        json.put("uBrushsize", this.vincentBrushSize);
        json.put("uAlpha", this.vincentStyleWeight);
        json.put("uUseAdain", this.vincentUseAdain);

        json.put("artisticBrushSize", this.artisticBrushSize);
        json.put("artisticContentWeight", this.artisticContentWeight);
        json.put("artisticStyleWeight", this.artisticStyleWeight);
        json.put("artisticStyleEpochs", this.artisticStyleEpochs);
        json.put("artisticUseGPU", this.ARTISTIC_USE_GPU);

        json.put("firstScaleChange", this.firstScaleChange);
        json.put("sourceScale", this.sourceScale);
        json.put("locale", this.currentLocaleID);
        json.put("trackingActive", this.trackingActive);

        json.put("trid", this.trid);
        json.put("key", this.KEY);
        json.put("webcamMode", this.webcamMode);
        json.put("checkForUpdates", this.checkForUpdates);

        if (lastOpenDir != null)
            json.put("lastOpenDir", this.lastOpenDir.toString());
        if (lastSaveDir != null)
            json.put("lastSaveDir", this.lastSaveDir.toString());

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // org.json's put with a null value removes the key, so the file has no entry. On reading,
        // isNull treats the missing key as null.
        if(this.d == null) {
            json.put(StringDecoder.decode("lqbytkdjyb"), this.d);
        }else{
            json.put(StringDecoder.decode("lqbytkdjyb"), dateFormat.format(this.d));
        }

        // writeUTF accepts at most 65535 encoded bytes and throws UTFDataFormatException for
        // longer strings.
        out.writeUTF(DesktopUtils.crypt(json.toString(), settings, path.toCharArray()));
    }


    @Override
    public void readExternal(ObjectInput in) throws IOException {
        int version = in.readInt();

        switch (version) {
            case 1:
                try {
                    // The same crypt call used in writeExternal turns the stored string back into
                    // JSON.
                    JSONObject json = new JSONObject(DesktopUtils.crypt(in.readUTF(), settings, path.toCharArray()));

                    // getInt, getFloat, getBoolean and getString throw JSONException on a missing
                    // key. Fields before the failing one are already set, and the rest keep their
                    // defaults.
                    this.chunkSize = json.getInt("chunksize");

                    int renderTypeOrd = json.getInt("chosenRenderer");
                    // An ordinal beyond the enum's size falls back to artstyleAI.
                    if (renderTypeOrd >= RenderType.values().length)
                        renderTypeOrd = RenderType.artstyleAI.ordinal();
                    this.chosenRenderer = RenderType.values()[renderTypeOrd];

                    this.watermark = json.getBoolean("watermark");
                    this.highQuality = json.getBoolean("highQuality");

                    this.abstractBrushSize = json.getFloat("aBrushsize");
                    this.abstractStyleWeight = json.getFloat("aAlpha");

                    this.vincentBrushSize = json.getFloat("uBrushsize");
                    this.vincentStyleWeight = json.getFloat("uAlpha");
                    this.vincentUseAdain = json.getBoolean("uUseAdain");

                    this.artisticBrushSize = json.getFloat("artisticBrushSize");
                    this.artisticContentWeight = json.getFloat("artisticContentWeight");
                    this.artisticStyleWeight = json.getFloat("artisticStyleWeight");
                    this.artisticStyleEpochs = json.getInt("artisticStyleEpochs");
                    this.ARTISTIC_USE_GPU = json.getBoolean("artisticUseGPU");

                    this.firstScaleChange = json.getBoolean("firstScaleChange");
                    this.sourceScale = json.getInt("sourceScale");

                    // Optional keys are guarded by isNull, which is also true when the key is
                    // missing.
                    if (!json.isNull("locale"))
                        this.currentLocaleID = json.getInt("locale");

                    if (!json.isNull("trid"))
                        this.trid = json.getString("trid");

                    // Required: a missing key throws and ends the read at this point.
                    this.KEY = json.getString("key");

                    this.trackingActive = json.getBoolean("trackingActive");

                    if (!json.isNull("webcamMode"))
                        this.webcamMode = json.getBoolean("webcamMode");

                    if (!json.isNull("checkForUpdates"))
                        this.checkForUpdates = json.getBoolean("checkForUpdates");

                    if (!json.isNull("lastOpenDir"))
                        this.lastOpenDir = new File(json.getString("lastOpenDir"));

                    if (!json.isNull("lastSaveDir"))
                        this.lastSaveDir = new File(json.getString("lastSaveDir"));

                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    if (json.isNull(StringDecoder.decode("lqbytkdjyb")))
                        this.d = null;
                    else
                        this.d = dateFormat.parse(json.getString(StringDecoder.decode("lqbytkdjyb")));

                } catch (JSONException | ParseException je) {
                    // Errors are only printed, so the object can be returned partly filled.
                    je.printStackTrace();
                }
                break;
        }
    }

}
