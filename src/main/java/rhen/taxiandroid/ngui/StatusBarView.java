/*
 * Status strip showing GPS satellites, connection state, server time, battery, a count of
 * pre-booked orders and a coefficient rating. The constructor registers a battery broadcast
 * receiver on the given context, inflates the layout and draws once. The receiver only stores
 * batteryLevel and plugged, so the battery icon changes on the next updateView call. updateView
 * reads everything else from the Session of the hosting context, which must be a VolumeActivity,
 * and compares the pre-booked count with lastPredvar to play a sound when the count grows. The
 * owner must call unregisterBatteryReceiver with the same context when the bar is no longer used.
 */
package rhen.taxiandroid.ngui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.gps.GpsMeter;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.ServerClock;
import rhen.taxiandroid.system.SoundPlayer;

public class StatusBarView extends RelativeLayout {
    // Компоненты разметки
    ImageView satelliteIcon;
    TextView satelliteCount;
    ImageView connectIcon;
    TextView timeText;
    ImageView batteryIcon;
    ImageView predvarIcon;
    RelativeLayout predvarLayout;
    TextView predvarCount;
    LinearLayout ratingLayout;
    TextView ratingText;

    private Context context;              // Контекст родительской Activity
    /**
     * Percentage derived from the last battery broadcast; stays 0 until the first broadcast is
     * received.
     */
    private int batteryLevel = 0;         // Уровень заряда батареи
    private boolean plugged = false;      // Флаг подключенного зарядного устройства
    private AppSettings settings;         // Настройки приложения
    /**
     * Pre-booked order count seen by the previous updateView, used to detect an increase.
     */
    private int lastPredvar = 0;
    private SoundPlayer notifier;
    /**
     * True only during the first updateView, run from initViews, so the count present at startup
     * does not trigger a sound.
     */
    private Boolean initializing = false;

    // Broadcast receiver
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // обработка сообщения об изменении уровня заряда батареи
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra("health", 0);
            intent.getIntExtra("icon-small", 0);
            // Level is turned into a percentage of scale below; for example, level 45 of scale 50
            // gives 100 * 0.9 = 90, which updateView draws as the full icon.
            int level = intent.getIntExtra("level", 0);
            int plug = intent.getIntExtra("plugged", 0);
            intent.getExtras().getBoolean("present");
            int scale = intent.getIntExtra("scale", 0);
            intent.getIntExtra("status", 0);
            intent.getExtras().getString("technology");
            intent.getIntExtra("temperature", 0);
            intent.getIntExtra("voltage", 0);
            // определяем процентный уровень заряда батареи
            batteryLevel = (int) (100 * ((float) level / scale));
            // Any non-zero plugged value counts as charging, and the charging icon then takes the
            // place of the level icon.
            plugged = (plug != 0);
        }
    };

    // Constructor
    public StatusBarView(Context cont) {
        super(cont);

        this.context = cont;
        // The receiver is bound to this context, so the same context must later be passed to
        // unregisterBatteryReceiver.
        registerBatteryReceiver(this.context);

        settings = ((TaxiApplication) this.context.getApplicationContext())
                .getSettings();

        notifier = TaxiApplication.getInstance().getSoundPlayer();

        initViews();
    }

    // Регистрация receiver'а
    public void registerBatteryReceiver(Context cont) {
        cont.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    // Дерегистрация receiver'а
    public void unregisterBatteryReceiver(Context cont) {
        // Android throws IllegalArgumentException if the receiver is not registered on this
        // context, for example on a second call.
        cont.unregisterReceiver(batteryReceiver);
    }

    // Присвоение разметки statusbar'у
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's children here, which is why the
        // findViewById calls below find them.
        inflater.inflate(R.layout.statusbar, this);

        satelliteIcon = (ImageView) findViewById(R.id.imgSatellite);
        satelliteCount = (TextView) findViewById(R.id.tvSatCount);
        connectIcon = (ImageView) findViewById(R.id.imgConnect);
        timeText = (TextView) findViewById(R.id.tvTime);
        batteryIcon = (ImageView) findViewById(R.id.imgBattary);
        predvarLayout = (RelativeLayout) findViewById(R.id.rlPredvar);
        predvarCount = (TextView) findViewById(R.id.tvPredvarCnt);
        predvarIcon = (ImageView) findViewById(R.id.imgPredvar);
        ratingLayout = (LinearLayout) findViewById(R.id.llRating);
        ratingText = (TextView) findViewById(R.id.tvRating);

        predvarLayout.setOnClickListener(queueClickListener);
        ratingLayout.setOnClickListener(ratingClickListener);

        initializing = true;
        updateView();
    }

    // Обновление statusbar'а в зависимости от текущего состояния
    public void updateView() {
        // The cast requires the view's context to be a VolumeActivity. With no session nothing is
        // redrawn, but initializing is still cleared at the end.
        Session ses = ((VolumeActivity) this.context).getSession();

        if (ses != null) {
            Resources r = getResources();
            if (ses.getTaxometerInstance() != null) {
                if (ses.getTaxometerInstance().getGpsSignal() == GpsMeter.GpsSignal.GoodSignal) {
                    satelliteIcon.setImageResource(R.drawable.satellite_black);
                } else {
                    satelliteIcon.setImageResource(R.drawable.satellite_red);
                }
                // Single-digit counts use 14sp text with 13dp top padding, while two or more
                // digits use 11sp with 16dp so the number still fits the icon; both use 22dp left
                // padding.
                if (ses.getTaxometerInstance().getSatelliteCount() < 10) {
                    satelliteCount.setTextSize(14);
                    satelliteCount.setPadding((int) TypedValue
                                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
                                            r.getDisplayMetrics()),
                            (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 13,
                                    r.getDisplayMetrics()), 0, 0);
                } else {
                    satelliteCount.setTextSize(11);
                    satelliteCount.setPadding((int) TypedValue
                                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
                                            r.getDisplayMetrics()),
                            (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 16,
                                    r.getDisplayMetrics()), 0, 0);
                }
                satelliteCount.setText(Integer.toString(ses.getTaxometerInstance().getSatelliteCount()));
            } else {
                // Тут если данный НЕ определен сигнал с GPS или GLONAS
                satelliteIcon.setImageResource(R.drawable.satellite_red);
                satelliteCount.setText("0");
            }
            // Only state 3 shows the connected icon; every other state shows it off.
            if (ses.getState() == 3) {
                connectIcon.setImageResource(R.drawable.gprs_on);
            } else {
                connectIcon.setImageResource(R.drawable.gprs_off);
            }

            // Устанавливаем время на статусбаре
            Calendar cal = Calendar.getInstance();
            // Time comes from the server clock in the configured offset; for example, offset 5
            // gives zone GMT+5, and hours and minutes are each padded to two digits, as in 08:07.
            cal.setTimeZone(TimeZone.getTimeZone("GMT+"
                    + ses.getSettings().getTimeZoneOffset()));
            cal.setTime(ServerClock.now());
            String time = OrderRecord.padTwoDigits(cal.get(Calendar.HOUR_OF_DAY))
                    + ":"
                    + OrderRecord.padTwoDigits(cal.get(Calendar.MINUTE));
            timeText.setText(time);

            // Зарядка устройства
            if (this.plugged) {
                batteryIcon.setImageResource(R.drawable.battery_plugged);
            } else {
                // Не на зарядке, заряд батареи в процентах
                if (batteryLevel <= 20) {
                    // Levels fall into 20 percent buckets: up to 20 shows battery_1, 21 to 40
                    // battery_2, and so on until 81 to 100 shows the full icon.
                    batteryIcon.setImageResource(R.drawable.battery_1);
                } else if (batteryLevel > 20 && batteryLevel <= 40) {
                    batteryIcon.setImageResource(R.drawable.battery_2);
                } else if (batteryLevel > 40 && batteryLevel <= 60) {
                    batteryIcon.setImageResource(R.drawable.battery_3);
                } else if (batteryLevel > 60 && batteryLevel <= 80) {
                    batteryIcon.setImageResource(R.drawable.battery_4);
                } else if (batteryLevel > 80 && batteryLevel <= 100) {
                    batteryIcon.setImageResource(R.drawable.battery_full);
                }
            }

            // Отображение количества заказов предвар или же режим работы
            if (this.settings.getSession().getClientState().isHasNCOrder()) {
                // While isHasNCOrder is set, the clock turns green and the count is hidden, but
                // lastPredvar is still updated below.
                predvarLayout.setVisibility(View.VISIBLE);
                predvarCount.setVisibility(View.INVISIBLE);
                predvarIcon.setImageDrawable(getResources().getDrawable(R.drawable.clock_green));
            } else {
                predvarIcon.setImageDrawable(getResources().getDrawable(R.drawable.clock));
                predvarCount.setText("" + ses.getPredvarOrderCount());
                predvarCount.setVisibility(View.VISIBLE);

                // A count of zero hides the whole pre-booked block.
                if (ses.getPredvarOrderCount() > 0) {
                    predvarLayout.setVisibility(View.VISIBLE);

                    // A sound plays only on a rise since the previous call: 2 then 3 plays, while
                    // 3 then 3 or 3 then 1 does not. The free-order sound setting is passed along
                    // to the player.
                    if ((ses.getPredvarOrderCount() > lastPredvar) && !this.initializing) {
                        notifier.playFreePredVar(settings.isSoundFreeOrder());
                    }

                    // Uses the same sizing rule as the satellite count, but with 20dp or 18dp left
                    // padding.
                    if (ses.getPredvarOrderCount() < 10) {
                        predvarCount.setTextSize(14);
                        predvarCount.setPadding((int) TypedValue
                                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, r.getDisplayMetrics()), 0, 0);
                    } else {
                        predvarCount.setTextSize(11);
                        predvarCount.setPadding((int) TypedValue
                                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, r.getDisplayMetrics()),
                                (int) TypedValue
                                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                                                r.getDisplayMetrics()), 0, 0);
                    }
                } else {
                    predvarLayout.setVisibility(View.INVISIBLE);
                }
            }

            // Recorded on every call that has a session, including the isHasNCOrder branch, so a
            // rise that happens while that branch is showing plays no sound later.
            lastPredvar = ses.getPredvarOrderCount();

            // Отображение рейтинга машины
            if (this.settings.isShowDynKoef()) {
                ratingLayout.setVisibility(View.VISIBLE);
                // Shows one decimal place with at least one integer digit; for example, 12.345
                // shows as 12.3 and 0.5 as 0.5.
                DecimalFormat df = new DecimalFormat("##0.0");
                ratingText.setText(df.format(ses.getClientState().getDynKoef()));
                // The sign of the grade picks the background: negative is red, positive green and
                // zero yellow.
                if (ses.getClientState().getGradeDynKoef() < 0) {
                    ratingLayout.setBackgroundColor(getResources().getColor(R.color.Red));
                } else if (ses.getClientState().getGradeDynKoef() > 0) {
                    ratingLayout.setBackgroundColor(getResources().getColor(R.color.Green));
                } else {
                    ratingLayout.setBackgroundColor(getResources().getColor(R.color.Yellow));
                }
            } else {
                ratingLayout.setVisibility(View.INVISIBLE);
            }
        }
        this.initializing = false;
    }

    private final OnClickListener freeOrderClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            settings.setSoundFreeOrder(!settings.isSoundFreeOrder());
            if (settings.isSoundFreeOrder()) {
                Toast.makeText(
                        context,
                        "Оповещение о свободных заказах ВКЛЮЧЕНО",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context,
                        "Оповещение о свободных заказах ВЫКЛЮЧЕНО",
                        Toast.LENGTH_LONG).show();
            }
            updateView();
        }
    };

    private final OnClickListener modeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            settings.toggleThemeMode();
            if (settings.getThemeMode().equals("day")) {
                Toast.makeText(context,
                        "Выбран 'Дневной режим'", Toast.LENGTH_LONG).show();
            } else if (settings.getThemeMode().equals("night")) {
                Toast.makeText(context,
                        "Выбран 'Ночной режим'", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context,
                        "Выбран 'Автоматический режим'", Toast.LENGTH_LONG).show();
            }
            updateView();
        }
    };

    private final OnClickListener queueClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows a notice only when isHasNCOrder is set, then redraws the bar either way.
            if (settings.getSession().getClientState().isHasNCOrder()) {
                Toast toast = Toast.makeText(context,
                        "У Вас в очереди 1 подтвержденный заказ", Toast.LENGTH_LONG);
                toast.show();
            }
            updateView();
        }
    };

    private final OnClickListener ratingClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens frmNews with showtype 4 only when both the coefficient display and its detail
            // option are enabled; otherwise the tap does nothing.
            if (settings.isShowDynKoef() && settings.isShowDynKoefDetail()) {
                Intent intent = new Intent();
                intent.setClass(context,
                        frmNews.class);
                intent.putExtra("showtype", 4);
                context.startActivity(intent);
            }
        }
    };
}
