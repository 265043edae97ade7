/*
 * Holds the app's shared look and wording: brand colors, color aliases for heating and cooling
 * modes, a temperature-to-color gradient, a weighted color mixer, localized texts for sender types
 * and notices, a downscaling bitmap loader and several one-button information dialogs. Every
 * static field is filled from Startbildschirm.appContext while the class initializes, so that
 * context must be set before any member here is first touched, or class initialization fails.
 * Colors and strings are resolved once and then reused. The dialogs pass the caller's Context to
 * the builder but read their titles and button labels through appContext. The demo flag is the
 * only non-final field and is shared by all callers.
 */
package de.branorex.MGCBB;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Styling class for the layout components
 */
public class AlreStyling {
    /**
     * Resolved once at class load to packed ARGB ints; the gradient and the mode aliases below
     * take their channels from these values.
     */
    static final int alreOrange = ContextCompat.getColor(Startbildschirm.appContext, R.color.AlreOrange);
    static final int alreSilber = ContextCompat.getColor(Startbildschirm.appContext, R.color.AlreSilber);
    static final int alreHeiztechnik = ContextCompat.getColor(Startbildschirm.appContext, R.color.AlreHeiztechnik);
    static final int alreKlimatechnik = ContextCompat.getColor(Startbildschirm.appContext, R.color.AlreKlimatechnik);
    static final int alreIndustrietechnik = ContextCompat.getColor(Startbildschirm.appContext, R.color.AlreIndustrietechnik);
    static final int alreSensorik = ContextCompat.getColor(Startbildschirm.appContext, R.color.AlreSensorik);
    static final int alreSonstiges = ContextCompat.getColor(Startbildschirm.appContext, R.color.AlreSonstiges);

    /**
     * The mode colors are plain aliases of brand colors, so heizen and komfortHeizen share one
     * value, neutral and ecoHeizen share another, and kuehlen and komfortKuehlen a third; only
     * ecoKuehlen uses Sensorik.
     */
    static final int heizenColor = alreOrange;
    static final int neutralColor = alreKlimatechnik;
    static final int kuehlenColor = alreHeiztechnik;
    static final int komfortHeizenColor = alreOrange;
    static final int ecoHeizenColor = alreKlimatechnik;
    static final int komfortKuehlenColor = alreHeiztechnik;
    static final int ecoKuehlenColor = alreSensorik;


    /**
     * Converts 5 dp to pixels for the current screen density and truncates to int, e.g. 5 dp at a
     * density factor of 2 gives 10 px.
     */
    static final int tableRowMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, Startbildschirm.appContext.getResources().getDisplayMetrics());
    static final int tableRowBorder = 5;
    /**
     * Starts as true until setDemoMode is called; read through getDemoMode.
     */
    protected static boolean demo_mode = true;

    /**
     * Delegates to the gradient below, so callers get the same color as isttemp2AlternateColor for
     * the same temperature.
     */
    static int isttemp2Color(int temp) {
        return isttemp2AlternateColor(temp);
    }

    /**
     * Temperatures outside 18.00 to 28.00 °C are clamped first, so anything colder gets pure
     * Heiztechnik and anything warmer pure Orange.
     */
    static int isttemp2AlternateColor(int temp) {
        // gradient from Heiztechnik (18.0 °C) over Klimatechnik (21.0 °C) to Orange (28.0 °C); temp in 1/100 °C
        if (temp > 2800) temp = 2800;
        if (temp < 1800) temp = 1800;
        int normtemp = 2100 - temp; // 0 == 21.0 °C, + values lower temp
        // 300 == 18.0 °C, -700 == 28.0 °C
        int red, green, blue;
        // Cold side: each channel moves from Klimatechnik toward Heiztechnik by the fraction
        // normtemp/300, multiplying before dividing so the integer fraction is not lost; e.g.
        // 19.50 °C gives normtemp 150 and a channel exactly halfway, truncated toward zero.
        if (normtemp > 0) {
            red = Color.red(alreKlimatechnik) - (Color.red(alreKlimatechnik) - Color.red(alreHeiztechnik)) * normtemp / 300;
            green = Color.green(alreKlimatechnik) - (Color.green(alreKlimatechnik) - Color.green(alreHeiztechnik)) * normtemp / 300;
            blue = Color.blue(alreKlimatechnik) - (Color.blue(alreKlimatechnik) - Color.blue(alreHeiztechnik)) * normtemp / 300;
        } else {
            // Warm side: normtemp is made positive and the step toward Orange spans 700
            // hundredths, e.g. 24.50 °C gives 350 and lands halfway between Klimatechnik and
            // Orange; at exactly 21.00 °C normtemp is 0 and the result is Klimatechnik itself.
            normtemp = -1 * normtemp;
            red = Color.red(alreKlimatechnik) - (Color.red(alreKlimatechnik) - Color.red(alreOrange)) * normtemp / 700;
            green = Color.green(alreKlimatechnik) - (Color.green(alreKlimatechnik) - Color.green(alreOrange)) * normtemp / 700;
            blue = Color.blue(alreKlimatechnik) - (Color.blue(alreKlimatechnik) - Color.blue(alreOrange)) * normtemp / 700;
        }

        // Repacks the channels with full opacity; each channel lies between two real channel
        // values and so stays within 0..255, which keeps the additions from spilling into a
        // neighbouring byte.
        return 0xff000000 + red * 256 * 256 + green * 256 + blue;
    }

    // weighted average of both colors, per ARGB channel
    static int colormix(int base, int base_weight, int mixin, int mixin_weight) {
        // The weights must not sum to zero, since every channel is divided by their sum and
        // integer division by zero throws ArithmeticException.
        int weight = base_weight + mixin_weight;
        // Alpha uses the unsigned shift so 0xff reads as 255 rather than -1; each channel is
        // averaged and truncated before being shifted back into place, and the alpha product may
        // wrap into the sign bit, giving an ordinary ARGB int. Example: 0xffff0000 with weight 3
        // and 0xff0000ff with weight 1 give alpha 255, red 191, green 0, blue 63, i.e. 0xffbf003f.
        return (((base & ~0xffffff) >>> 24) * base_weight + ((mixin & ~0xffffff) >>> 24) * mixin_weight) / weight * 16777216
                + (((base & 0xff0000) >> 16) * base_weight + ((mixin & 0xff0000) >> 16) * mixin_weight) / weight * 65536
                + (((base & 0xff00) >> 8) * base_weight + ((mixin & 0xff00) >> 8) * mixin_weight) / weight * 256
                + ((base & 0xff) * base_weight + (mixin & 0xff) * mixin_weight) / weight;
    }


    /**
     * Localized names for sender types, looked up once; senderTypName picks among them by type
     * code.
     */
    public static final String senderTypUnbekannt = Startbildschirm.appContext.getResources().getString(R.string.senderTypUnbekannt);
    public static final String senderTypIstwert = Startbildschirm.appContext.getResources().getString(R.string.senderTypIstwert);
    public static final String senderTypSollIstwert = Startbildschirm.appContext.getResources().getString(R.string.senderTypSollIstwert);
    public static final String senderTypSollIstSchalter = Startbildschirm.appContext.getResources().getString(R.string.senderTypSollIstSchalter);
    public static final String senderTypECO = Startbildschirm.appContext.getResources().getString(R.string.senderTypECO);
    public static final String senderTypDisplay = Startbildschirm.appContext.getResources().getString(R.string.senderTypDisplay);
    public static final String senderTypDoorAndWindowContact = Startbildschirm.appContext.getResources().getString(R.string.WindowContact);


    public static final String keineFreigabe = Startbildschirm.appContext.getResources().getString(R.string.keineFreigabe);

    public static final String impressumsText = Startbildschirm.appContext.getResources().getString(R.string.impressumText);

    public static final String dutyCycleText = Startbildschirm.appContext.getResources().getString(R.string.dutyCycleText);

    public static final String accountLockedMessage = Startbildschirm.appContext.getResources().getString(R.string.accountLockedMessage);
    public static final String credentialsClearedMessage = Startbildschirm.appContext.getResources().getString(R.string.credentialsClearedMessage);



    /**
     * Maps a type code to its display name: codes 1 to 4 are the basic sender kinds, the window
     * contact code comes from AlreProtokoll, 300 is the display, and every other code, including 0
     * and negatives, yields the unknown text.
     */
    public static String senderTypName(int typ) {
        switch (typ) {
            case 0x01:
                return senderTypIstwert;
            case 0x02:
                return senderTypSollIstwert;
            case 0x03:
                return senderTypSollIstSchalter;
            case 0x04:
                return senderTypECO;
            case AlreProtokoll.DEVICE_TYPE_WINDOW_CONTACT:
                return senderTypDoorAndWindowContact;
            case 300:
                return senderTypDisplay;
            default:
                return senderTypUnbekannt;
        }
    }

    /**
     * Only replaces the shared flag; nothing here reloads colors or texts when the mode changes.
     */
    static void setDemoMode(boolean state) {
        demo_mode = state;
    }

    static boolean getDemoMode() {
        return demo_mode;
    }

    /**
     * Decodes a resource bitmap image file to memory..
     *
     * @param res       Resource handle
     * @param resId     Resource image id
     * @param minimalen Minimale Größe des Bildes in px
     */
    public static Bitmap decodeImage(Resources res, int resId, int minimalen) {
        // Any exception in either decode pass is swallowed and turns into a null result, so
        // callers must check for null.
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass only reads the image's dimensions into o; no pixel memory is
            // allocated for it.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, o);

            int scala = 1;
            int largeur = o.outWidth;
            int hoehe = o.outHeight;
            // Halves the size while both halves would still reach minimalen, so the sample size is
            // a power of two; e.g. 1000x800 with minimalen 200 stops at 250x200 with scala 4, and
            // an image already smaller than minimalen keeps scala 1.
            while ((largeur / 2 >= minimalen) && (hoehe / 2 >= minimalen)) {
                largeur /= 2;
                hoehe /= 2;
                scala *= 2;
            }
            // The second pass uses a fresh Options object, so inJustDecodeBounds is false and real
            // pixels are decoded at the chosen sample size.
            BitmapFactory.Options optionen = new BitmapFactory.Options();
            optionen.inSampleSize = scala;
            return BitmapFactory.decodeResource(res, resId, optionen);
        }catch (Exception e){ return null; }
    }

    //*********************************************************************************************
    public static void showImpressum(Context context){
        // The dialog is built on the caller's context, which must be able to show a window, while
        // title and button text come from appContext; the OK button has no listener and just
        // dismisses the dialog.
        final AlertDialog.Builder inputAlert = new AlertDialog.Builder(context);
        inputAlert.setTitle(Startbildschirm.appContext.getResources().getString(R.string.impressum));
        inputAlert.setPositiveButton(Startbildschirm.appContext.getResources().getString(R.string.OK), null);
        inputAlert.setMessage(impressumsText);

        inputAlert.show();
    }
    //*********************************************************************************************
    public static void showDutyWarning(Context context){
        // Same one-button dialog pattern as showImpressum, here with the warning title and the
        // duty cycle text.
        final AlertDialog.Builder inputAlert = new AlertDialog.Builder(context);
        inputAlert.setTitle(Startbildschirm.appContext.getResources().getString(R.string.achtung));
        inputAlert.setPositiveButton(Startbildschirm.appContext.getResources().getString(R.string.OK), null);
        inputAlert.setMessage(dutyCycleText);

        inputAlert.show();
    }
    //*********************************************************************************************
    public static void showAccountLocked(String username, Context context){
        final AlertDialog.Builder inputAlert = new AlertDialog.Builder(context);
        // The account name itself serves as the dialog title.
        inputAlert.setTitle(username);
        inputAlert.setPositiveButton(Startbildschirm.appContext.getResources().getString(R.string.OK), null);
        inputAlert.setMessage(accountLockedMessage);

        inputAlert.show();
    }
    //*********************************************************************************************
    public static void showCredentialsCleared(Context context){
        // Cleared before the dialog is built, so the flag is already false even if showing fails
        // afterwards.
        Startbildschirm.showCredentialsCleared = false;   // den Dialog nur einmal anzeigen
        final AlertDialog.Builder inputAlert = new AlertDialog.Builder(context);
        inputAlert.setTitle(Startbildschirm.appContext.getResources().getString(R.string.achtung));
        inputAlert.setPositiveButton(Startbildschirm.appContext.getResources().getString(R.string.OK), null);
        inputAlert.setMessage(credentialsClearedMessage);

        inputAlert.show();
    }
    //*********************************************************************************************
    public static void showAnlernHinweis(Context context, int hinweis) {
        // Hint codes 1 to 15 pick a text; 0 and any other value return early without a dialog, so
        // the empty initial text is never shown.
        String hinweisText = "";
        switch (hinweis) {
            case 0: return;
            case 1: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis01);
                break;
            case 2: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis02);
                break;
            case 3: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis03);
                break;
            case 4: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis04);
                break;
            case 5: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis05);
                break;
            case 6: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis06);
                break;
            case 7: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis07);
                break;
            case 8: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis08);
                break;
            case 9: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis09);
                break;
            case 10: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis10);
                break;
            case 11: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis11);
                break;
            case 12: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis12);
                break;
            case 13: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis13);
                break;
            case 14: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis14);
                break;
            case 15: hinweisText = Startbildschirm.appContext.getResources().getString(R.string.Hinweis15);
                break;
            default: return;
        }
        // Reached only with a matched hint; the title comes from the Prefix string.
        final AlertDialog.Builder inputAlert = new AlertDialog.Builder(context);
        inputAlert.setTitle(Startbildschirm.appContext.getResources().getString(R.string.Prefix));
        inputAlert.setPositiveButton(Startbildschirm.appContext.getResources().getString(R.string.OK), null);
        inputAlert.setMessage(hinweisText);

        inputAlert.show();
    }
    //*********************************************************************************************

}
