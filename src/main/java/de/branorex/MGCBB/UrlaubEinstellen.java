/*
 * Lets the user view, create, change or cancel a holiday setting for a heating channel: start
 * date, end date, setpoint temperature and participating channels. onCreate wires the views and
 * binds to the gateway service (or the demo service), and nothing that touches gateway may run
 * before serviceConnected, which loads the stored holiday, installs the date limits and starts the
 * refresh loop. Two modes share the fields: with updateable set, the screen mirrors the stored
 * holiday read-only; otherwise it edits startTermin, endTermin, urlaubsSollTemperatur and
 * teilnehmer, which urlaubErstellenClicked hands to the gateway. updateViews redraws whichever
 * mode is active and is called by the timer, gateway callbacks, the participant view and the
 * start/end toggle.
 */
package de.branorex.MGCBB;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Serves as the gateway's update listener and as the data source that supplies names to the
 * participant view and gets its selection changes back.
 */
public class UrlaubEinstellen extends Activity implements GatewayService.GatewayServiceUpdate, de.branorex.MGCBB.TeilnehmerView.TeilnehmerViewData{
    protected TeilnehmerView teilnehmerView;
    protected SeekBar temp;
    protected SeekBar dauer;
    protected TextView Dauer;
    protected Button urlaubButton;
    protected Button startEndButton;
    protected DatePicker startdp;
    protected int kanalNummer;
    protected TextView kanalTitel;
    private datenZugriff gateway;
    /**
     * True while a stored active holiday is shown read-only; set in serviceConnected and cleared
     * when urlaubErstellenClicked switches to editing.
     */
    private boolean updateable = false;
    /**
     * Selects which date the single date picker edits, false for the start date and true for the
     * end date; it also decides which limits the picker's listener applies.
     */
    private boolean endTerminShown = false;
    /**
     * Setpoint in hundredths of a degree, so 1700 stands for 17.0 °C.
     */
    protected int urlaubsSollTemperatur;
    protected int teilnehmer;
    protected TextView urlaubsDauerAnzeige;
    protected TextView tempText;
    protected Button loeschenButton;
    protected Button bestaetigenButton;
    protected TableRow datumsEingabeTableRow;
    protected LinearLayout  urlaubsTemperaturLayout;
    protected TextView urlaubSollTitle;
    protected TextView dauerText;
    protected TextView startEndText;
    /**
     * Dates of the holiday being edited; in display mode they hold the stored holiday's dates.
     */
    Time startTermin;
    Time endTermin;
    /**
     * Set when the screen opened with an existing holiday, so switching to the end date shows its
     * stored end instead of proposing the day after start.
     */
    private boolean anzeigeMitUrlaubBegonnen = false;

    private CountDownTimer dataUpdate;
    /**
     * Checked each time the timer finishes; onDestroy clears it so the loop ends instead of
     * restarting.
     */
    private boolean autoUpdate=false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urlauberstellen);

        // Holds the holiday data fresh every 5 seconds while autoUpdate is set
        dataUpdate =new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            // Restarting from onFinish turns the one-shot timer into a repeating loop; the first
            // start happens only in serviceConnected, because gateway is null before the service
            // connects.
            public void onFinish() {
                if (autoUpdate) {
                    updateViews();
                    gateway.partyUrlaubDatenHolen();
                    dataUpdate.start();
                }
            }
        };

        startdp = (DatePicker) this.findViewById(R.id.startDatumPicker);
        // Keeps the picker's inner fields from taking focus, so dates change through its own
        // controls rather than by typing.
        startdp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        teilnehmerView = (TeilnehmerView) findViewById(R.id.urlaubsTeilnehmerView);
        urlaubsDauerAnzeige = (TextView)findViewById(R.id.dauerAnzeige);
        kanalTitel = (TextView)findViewById(R.id.urlaubAufrufKanalText);
        temp = (SeekBar)findViewById(R.id.urlaubsTemperaturSeekbar);
        startEndButton = (Button)findViewById(R.id.startEndeWechselButton);
        tempText = (TextView)findViewById(R.id.urlaubsSollwertAnzeige);
        urlaubsTemperaturLayout = (LinearLayout)findViewById(R.id.urlaubTemperaturLayout);
        urlaubSollTitle = (TextView)findViewById(R.id.urlaubSollTitle);
        startEndText = (TextView)findViewById(R.id.startOderEndeText);
        datumsEingabeTableRow = (TableRow)findViewById(R.id.urlaubsDatumRow);
        bestaetigenButton = (Button)findViewById((R.id.urlaubErstellenButton));
        loeschenButton = (Button)findViewById((R.id.urlaubLoeschenButton));
        // Delete is offered only once serviceConnected finds an active holiday.
        loeschenButton.setVisibility(View.GONE);

        teilnehmerView.setDataSource(this);
        Intent i = getIntent();
        // Channel number passed by the caller; 0 when the intent carries none.
        kanalNummer=i.getIntExtra("kanalNummer", 0);
        startTermin = new Time();
        endTermin = new Time();

        // Holds -1 until the stored holiday is shown or the participant view reports a selection
        // through teilnehmerUpdate.
        teilnehmer= -1;
        // Fifty steps of 0.5 degrees cover 5.0 to 30.0 °C: progress 50 gives 50*50+500 = 3000.
        temp.setMax(50);
        startEndButton.setText(Startbildschirm.appContext.getResources().getString(R.string.zuEnddatum));
        // The default 17.0 °C matches the progress of 24 set below, since 24*50+500 = 1700.
        urlaubsSollTemperatur = 1700;
        tempText.setText(String.valueOf(17.0)+"\u00b0C");
        bestaetigenButton.setText(Startbildschirm.appContext.getResources().getString(R.string.enddatumfehlt));
        // Confirm stays disabled until an end date and participants are chosen, see updateViews.
        bestaetigenButton.setEnabled(false);

        temp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                double x = temp.getProgress()/100;
                // Seekbar steps of 0.5 degrees starting at 5.0 degrees, stored in hundredths
                urlaubsSollTemperatur=(temp.getProgress()*50)+500;
                tempText.setText(String.valueOf(urlaubsSollTemperatur/100.0)+"\u00b0C");
                // The temperature area's colour follows the chosen setpoint.
                urlaubsTemperaturLayout.setBackgroundColor(AlreStyling.isttemp2Color(urlaubsSollTemperatur));
                urlaubSollTitle.setBackgroundColor(AlreStyling.isttemp2Color(urlaubsSollTemperatur));
            }
        });
        // Setting the progress after the listener is attached runs onProgressChanged, so setpoint,
        // text and colours are filled in from the start.
        temp.setProgress(24);

        // In demo mode the activity binds to DemoService, whose binder must also cast to the
        // accessor type used in onServiceConnected.
        Class<?> targetService = GatewayService.class;
        if (AlreStyling.getDemoMode()) {
            targetService = DemoService.class;
            AlreProtokoll.demo = true;
        }
        Intent intent = new Intent(this, targetService);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        // Records in the shared Startbildschirm flag that the app is paused; onResume clears it
        // again.
        Startbildschirm.appPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        Startbildschirm.appPaused = false;
        // A set kill switch closes this screen as soon as it returns to the foreground.
        if (Startbildschirm.killSwitch) {
            this.finish();
        }
        super.onResume();
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            datenZugriff.getDatenZugriff zugriff = (datenZugriff.getDatenZugriff) service;
            gateway = zugriff.getService();
            serviceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only logs; gateway keeps its last reference.
            Log.d("ServiceConnection", "onServiceDisconnected");
        }
    };

    public void serviceConnected() {
        ImageButton dceb = (ImageButton) this.findViewById(R.id.DutyCycleInfoButton);
        // The duty cycle info button is shown only while the gateway reports a duty cycle block.
        dceb.setVisibility(gateway.isDutyCycleBlock() ? View.VISIBLE : View.INVISIBLE);

        // Passes this activity to the gateway as its GatewayServiceUpdate listener.
        gateway.updateMe(this);

        gateway.partyUrlaubDatenHolen();

        Time jetzt = gateway.getZeit();
        UrlaubsDaten urlaub = gateway.getUrlaub();

        // A new holiday starts today by default, taken from the gateway's clock.
        startTermin.set(jetzt.monthDay, jetzt.month, jetzt.year);

        // Keeps the picked date within one year after today (start) or after the start date (end)
        startdp.init(jetzt.year, jetzt.month, jetzt.monthDay, new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // End mode: the date must lie after startTermin and at most on the same
                        // day one year later. A day in the start year on or before the start day
                        // jumps to the next year, a day in the following year past the start day
                        // falls back to the start year, and later years are pulled into that
                        // window.
                        if (endTerminShown) {
                            if (year < startTermin.year) view.updateDate(startTermin.year, monthOfYear, dayOfMonth);
                            if (year == startTermin.year && monthOfYear < startTermin.month)
                                view.updateDate(startTermin.year + 1, monthOfYear, dayOfMonth);
                            if (year == startTermin.year && monthOfYear == startTermin.month && dayOfMonth <= startTermin.monthDay)
                                view.updateDate(startTermin.year + 1, monthOfYear, dayOfMonth);
                            if (year > startTermin.year + 1) view.updateDate(startTermin.year + 1, monthOfYear, dayOfMonth);
                            if (year == startTermin.year + 1 && monthOfYear > startTermin.month)
                                view.updateDate(startTermin.year, monthOfYear, dayOfMonth);
                            if (year == startTermin.year + 1 && monthOfYear == startTermin.month && dayOfMonth > startTermin.monthDay)
                                view.updateDate(startTermin.year, monthOfYear, dayOfMonth);

                            // The picker is read back after any correction, so endTermin holds the
                            // limited date.
                            endTermin.set(view.getDayOfMonth(), view.getMonth(), view.getYear());
                            urlaubsDauerAnzeige.setText(String.format("%s %02d.%02d.%04d - %02d.%02d.%04d",
                                    Startbildschirm.appContext.getResources().getString(R.string.UrlaubVon),
                                    startTermin.monthDay,startTermin.month+1,startTermin.year,endTermin.monthDay,endTermin.month+1,endTermin.year));

                        } else {
                            // Start mode measures from the gateway's date: today up to the day
                            // before the same date next year; an earlier day this year moves to
                            // next year, and a day on or after today's date next year moves back.
                            if (year < gateway.getZeit().year) view.updateDate(gateway.getZeit().year, monthOfYear, dayOfMonth);
                            if (year == gateway.getZeit().year && monthOfYear < gateway.getZeit().month)
                                view.updateDate(gateway.getZeit().year + 1, monthOfYear, dayOfMonth);
                            if (year == gateway.getZeit().year && monthOfYear == gateway.getZeit().month && dayOfMonth < gateway.getZeit().monthDay)
                                view.updateDate(gateway.getZeit().year + 1, monthOfYear, dayOfMonth);
                            if (year > gateway.getZeit().year + 1) view.updateDate(gateway.getZeit().year + 1, monthOfYear, dayOfMonth);
                            if (year == gateway.getZeit().year + 1 && monthOfYear > gateway.getZeit().month)
                                view.updateDate(gateway.getZeit().year, monthOfYear, dayOfMonth);
                            if (year == gateway.getZeit().year + 1 && monthOfYear == gateway.getZeit().month && dayOfMonth >= gateway.getZeit().monthDay)
                                view.updateDate(gateway.getZeit().year, monthOfYear, dayOfMonth);

                            startTermin.set(view.getDayOfMonth(), view.getMonth(), view.getYear());
                            urlaubsDauerAnzeige.setText(String.format("%s %02d.%02d.%04d",
                                    Startbildschirm.appContext.getResources().getString(R.string.UrlaubVon),
                                    startTermin.monthDay,startTermin.month+1,startTermin.year));
                        }
                    }
                }
        );

        kanalTitel.setText(gateway.nameVonKanal(kanalNummer));
        // Until a stored holiday is found, the display shows only the proposed start date.
        urlaubsDauerAnzeige.setText(String.format("%s %02d.%02d.%04d",
                Startbildschirm.appContext.getResources().getString(R.string.UrlaubVon),
                startTermin.monthDay,startTermin.month+1,startTermin.year));
        // The participant view gets one slot per user channel reported by the gateway.
        teilnehmerView.setSize(gateway.anzahlBenutzerKanaele());
        teilnehmerView.setTeilnehmer(teilnehmer);
        teilnehmerView.setDataSource(this);
        // An active holiday switches the screen to read-only display: date row hidden, slider and
        // participants locked, confirm relabelled to change, delete shown.
        if (urlaub.istAktiv()) {
            startEndText.setVisibility(View.GONE);
            datumsEingabeTableRow.setVisibility(View.GONE);
            startTermin.set(urlaub.startDatum().monthDay, urlaub.startDatum().month, urlaub.startDatum().year);
            endTermin.set(urlaub.endDatum().monthDay, urlaub.endDatum().month, urlaub.endDatum().year);
            urlaubsDauerAnzeige.setText(String.format("%s %02d.%02d.%04d bis %02d.%02d.%04d",
                    Startbildschirm.appContext.getResources().getString(R.string.UrlaubVon),
                    urlaub.startDatum().monthDay, urlaub.startDatum().month + 1, urlaub.startDatum().year,
                    urlaub.endDatum().monthDay, urlaub.endDatum().month + 1, urlaub.endDatum().year));
            urlaubsDauerAnzeige.setBackgroundColor(AlreStyling.alreSonstiges);
            // Inverts the slider mapping, so a setpoint of 2100 gives progress (2100-500)/50 = 32.
            temp.setProgress((urlaub.sollwert() - 500) / 50);
            tempText.setText(String.valueOf(urlaub.sollwert() / 100.0) + "\u00b0C");
            temp.setEnabled(false);
            bestaetigenButton.setText(Startbildschirm.appContext.getResources().getString(R.string.aendern));
            bestaetigenButton.setEnabled(true);
            teilnehmerView.setEnabled(false);
            // The stored participant value is converted to the view's numbering for display, while
            // teilnehmer keeps the stored form that is sent back on confirm.
            teilnehmerView.setTeilnehmer(gateway.teilnehmerVonLeisteZuTeilnehmerVonGenutzten(urlaub.teilnehmer()));
            teilnehmer = urlaub.teilnehmer();
            endTerminShown = false;
            updateable = true;
            anzeigeMitUrlaubBegonnen = true;
            loeschenButton.setVisibility(View.VISIBLE);
        }
        // The refresh loop starts only here, once gateway is known.
        autoUpdate=true;
        dataUpdate.start();
    }

    /**
     * Bound to the start/end toggle: flips which date the picker edits and loads that date into
     * it.
     */
    public void switchStartEnd(View view) {
        if (endTerminShown == false) {
            endTerminShown = true;
            if (!anzeigeMitUrlaubBegonnen) {
                // Without a stored holiday the end date is proposed as the day after start.
                endTermin.set(startTermin.monthDay + 1, startTermin.month, startTermin.year);
                startdp.updateDate(startTermin.year, startTermin.month, startTermin.monthDay + 1);
            } else {
                startdp.updateDate(endTermin.year, endTermin.month, endTermin.monthDay);
            }
        } else {
            endTerminShown = false;
            startdp.updateDate(startTermin.year, startTermin.month, startTermin.monthDay);
        }
        updateViews();
    }
    /**
     * Redraws by mode. In display mode it copies the stored holiday from the gateway into the
     * views and drops into edit mode once that holiday is no longer active. In edit mode it only
     * restyles and relabels for the date being edited and shows the dates from the local fields.
     */
    public void updateViews() {
        if (updateable) {
            UrlaubsDaten u = gateway.getUrlaub();
            urlaubsDauerAnzeige.setText(String.format("%s %02d.%02d.%04d - %02d.%02d.%04d",
                            Startbildschirm.appContext.getResources().getString(R.string.UrlaubVon),
                            u.startDatum().monthDay,u.startDatum().month+1,u.startDatum().year,
                            u.endDatum().monthDay,u.endDatum().month+1,u.endDatum().year));
            temp.setProgress((u.sollwert()-500)/50);
            tempText.setText(String.valueOf(u.sollwert()/100.0)+"\u00b0C");
            teilnehmerView.setTeilnehmer(gateway.teilnehmerVonLeisteZuTeilnehmerVonGenutzten(u.teilnehmer()));
            teilnehmer = u.teilnehmer();
            // A holiday that has ended or been cancelled turns the screen into a fresh edit form.
            if (!u.istAktiv()) {
                urlaubErstellenClicked(null);
            }
        } else {
            if (endTerminShown) {
                urlaubsDauerAnzeige.setBackgroundColor(AlreStyling.alreSonstiges);
                startEndText.setText(Startbildschirm.appContext.getResources().getString(R.string.tagnachUrlaub));
                startEndText.setBackgroundColor(AlreStyling.alreSonstiges);
                datumsEingabeTableRow.setBackgroundColor(AlreStyling.alreSonstiges);
                startEndButton.setText(Startbildschirm.appContext.getResources().getString(R.string.zustartDatum));
                // Confirm is allowed only while the end date is shown and the view reports a
                // nonzero participant selection.
                if (teilnehmerView.getTeilnehmer()!=0) {
                    bestaetigenButton.setText(Startbildschirm.appContext.getResources().getString(R.string.Uebernehmen));
                    bestaetigenButton.setEnabled(true);
                } else {
                    bestaetigenButton.setText(Startbildschirm.appContext.getResources().getString(R.string.Teilnehmer) + "?");
                    bestaetigenButton.setEnabled(false);
                }
                urlaubsDauerAnzeige.setText(String.format("%s %02d.%02d.%04d - %02d.%02d.%04d",
                        Startbildschirm.appContext.getResources().getString(R.string.UrlaubVon),
                        startTermin.monthDay,startTermin.month+1,startTermin.year,endTermin.monthDay,endTermin.month+1,endTermin.year));
            } else {
                // Start mode uses the other colour and keeps confirm disabled, because an end date
                // is still needed.
                urlaubsDauerAnzeige.setBackgroundColor(AlreStyling.alreKlimatechnik);
                startEndText.setText(Startbildschirm.appContext.getResources().getString(R.string.ersterTagUrlaub));
                startEndText.setBackgroundColor(AlreStyling.alreKlimatechnik);
                datumsEingabeTableRow.setBackgroundColor(AlreStyling.alreKlimatechnik);
                startEndButton.setText(Startbildschirm.appContext.getResources().getString(R.string.zuEnddatum));
                bestaetigenButton.setText(Startbildschirm.appContext.getResources().getString(R.string.enddatumfehlt));
                bestaetigenButton.setEnabled(false);
                urlaubsDauerAnzeige.setText(String.format("%s %02d.%02d.%04d",
                        Startbildschirm.appContext.getResources().getString(R.string.UrlaubVon),
                        startTermin.monthDay, startTermin.month + 1, startTermin.year));
            }

        }
    }

    public void tempChange(View view) {
        double x = temp.getProgress()/100;
        tempText.setText(String.valueOf(x)+"\u00b0C");
    }

    /**
     * Handles the confirm button, which has two roles: in display mode it unlocks the form to
     * change the shown holiday and loads its stored start date into the picker; in edit mode it
     * sends the edited holiday to the gateway and closes the screen.
     */
    public void urlaubErstellenClicked(View view) {
        if (updateable) {
            startEndText.setVisibility(View.VISIBLE);
            datumsEingabeTableRow.setVisibility(View.VISIBLE);
            urlaubsDauerAnzeige.setBackgroundColor(AlreStyling.alreKlimatechnik);
            temp.setEnabled(true);
            endTerminShown = false;
            bestaetigenButton.setText(Startbildschirm.appContext.getResources().getString(R.string.enddatumfehlt));
            bestaetigenButton.setEnabled(false);
            teilnehmerView.setEnabled(true);
            startdp.updateDate(gateway.getUrlaub().startDatum().year,gateway.getUrlaub().startDatum().month,gateway.getUrlaub().startDatum().monthDay);
            urlaubsDauerAnzeige.setText(String.format("%s %02d.%02d.%04d",
                    Startbildschirm.appContext.getResources().getString(R.string.UrlaubVon),
                    gateway.getUrlaub().startDatum().monthDay,gateway.getUrlaub().startDatum().month+1,gateway.getUrlaub().startDatum().year));
            // Leaving display mode keeps updateViews from overwriting the edit fields with stored
            // data.
            updateable = false;
            loeschenButton.setVisibility(View.GONE);
        } else {
            // Erstellen...
            gateway.urlaubEinstellen(startTermin, endTermin, urlaubsSollTemperatur, teilnehmer);
            // Requests the updated data before the screen closes.
            gateway.partyUrlaubDatenHolen();
            this.finish();
        }
    }

    /**
     * Cancels the stored holiday through the gateway, requests fresh data and closes the screen.
     */
    public void urlaubLoeschen(View view) {
        gateway.urlaubAbbrechen();
        gateway.partyUrlaubDatenHolen();
        this.finish();
    }

    @Override
    public void onDestroy () {
        autoUpdate=false;
        // Unbinding here pairs with bindService in onCreate.
        if (mConnection != null) this.unbindService(mConnection);
        super.onDestroy();
    }

    public void zeitUpdate() {
        // View changes go through runOnUiThread so they run on the UI thread whatever thread the
        // gateway calls from.
        runOnUiThread(new Runnable() {
            public void run() {
                ImageButton dceb = (ImageButton) UrlaubEinstellen.this.findViewById(R.id.DutyCycleInfoButton);
                dceb.setVisibility(gateway.isDutyCycleBlock() ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }
    /**
     * On a missing gateway answer the user sees a short toast and the screen closes.
     */
    public void noAnswerError() {
        runOnUiThread(new Runnable() {
            public void run() {
                Context context = getApplicationContext();
                CharSequence text = getString(R.string.verbindungsprobleme);
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        });
        finish();
    }
    /**
     * Holiday data changes redraw through updateViews, which in display mode pulls the new values
     * from the gateway.
     */
    public void urlaubsDatenUpdate() {
        runOnUiThread(new Runnable() {
            public void run() {
                updateViews();
            }
        });
    }
    /**
     * Other update kinds leave this screen unchanged.
     */
    public void datenUpdate() {
    }
    public void partyDatenUpdate() {
    }
    public void senderUpdate() {
    }
    public void tagesProgrammUpdate() {
    }

    public void showImpressum(View view) {
        AlreStyling.showImpressum(this);
    }

    // Dutycycle-Info
    public void showDutyWarning(View view) {
        AlreStyling.showDutyWarning(this);
    }

    @Override
    public void teilnehmerUpdate(int teilnehmerDerAnzeige) {
        // Stores the view's selection in the gateway's form, then updateViews decides whether
        // confirm may be enabled.
        teilnehmer = gateway.teilnehmerVonGenutztenZuTeilnehmerVonLeiste(teilnehmerDerAnzeige);
        updateViews();
    }

    @Override
    public String nameVonTeilnehmer(int i) {
        // Maps a display slot to its channel number before asking the gateway for the name.
        return gateway.nameVonKanal(gateway.anzeigeIndexZuKanalnummer(i));
    }
}
