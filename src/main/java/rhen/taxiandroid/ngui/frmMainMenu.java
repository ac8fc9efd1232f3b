/*
 * Builds the main menu as a two-column grid from a JSON list passed in the launching intent, and
 * routes each button press by the menu item's numeric id. Most items open another screen and close
 * the menu. Alarm, exit and photo inspection first open a confirmation screen for a result, and
 * onActivityResult matches request codes 1, 2 and 3 to finish those actions. Several items flip
 * settings, two of them also through the session. The region item shows a picker dialog built from
 * the configured regions.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.List;

import rhen.taxiandroid.comm.ProtocolException;
import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.packet.District;
import rhen.taxiandroid.packet.PacketClientStateAddInfoBaseRequest;
import rhen.taxiandroid.system.MainMenuListWrapper;
import rhen.taxiandroid.system.MainMenuRec;
import rhen.taxiandroid.system.AppSettings;

public class frmMainMenu extends VolumeActivity {

    private org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(getClass());

    protected GridView gridView;
    protected MenuAdapter adapter;
    /**
     * Filled from the menulist extra in onCreate; its list is the grid adapter's only data.
     */
    MainMenuListWrapper menuList;
    /**
     * Created once in onCreate and reused by the navigator item, id 4.
     */
    NavigatorAppAdapter navigatorAdapter;

    private AppSettings appSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmmainmenu);
        appSettings = ((TaxiApplication) getApplicationContext()).getSettings();

        Bundle extras = getIntent().getExtras();
        String json = extras.getString("menulist");
        try {

            ObjectMapper mapper = new ObjectMapper();
            // Jackson maps the menulist JSON string onto MainMenuListWrapper, whose list drives
            // the grid.
            menuList = mapper.readValue(json, MainMenuListWrapper.class);

        } catch (Exception ex) {
            //ошибки разбора игнорируются
        }

        gridView = (GridView) findViewById(R.id.gridViewList);
        adapter = new MenuAdapter(this);

        // The list is set before the adapter is attached, because getCount reads it as soon as the
        // grid asks for rows.
        adapter.setMenuItems(menuList.getMenuList());
        gridView.setAdapter(adapter);

        navigatorAdapter = NavigatorAppAdapter.create(this, getSession());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 comes from the photo inspection confirmation (item 6). On OK the photo
        // inspection screen opens and the menu closes.
        if (resultCode == RESULT_OK && requestCode == 3) {
            Intent intent = new Intent();
            intent.setClass(this, frmPhotoOsmotr.class);
            startActivity(intent);
            finish();
        }
        if (resultCode == RESULT_OK && requestCode == 1) {
            // Request code 1 comes from the alarm confirmation (item 12). The alarm text goes to
            // recipient -2, and the menu stays open whatever sendMessage returns.
            if (getSession().sendMessage(true, -2,
                    "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!")) {
            }
        }
        if (resultCode == RESULT_OK && requestCode == 2) {
                // Request code 2 comes from the exit confirmation (item 7). It stops the Session
                // service, then logs and closes the menu.
                stopService(new Intent(getBaseContext(), Session.class));
                log.info("Нажата кнопка 'ВЫХОД'");
                finish();
        }
    }

    /**
     * Feeds the grid one row per pair of menu items; each row view holds two buttons.
     */
    public class MenuAdapter extends BaseAdapter {
        private Context context;

        private List<MainMenuRec> menuItems;

        public MenuAdapter(Context context) {
            this.context = context;
        }

        public void setMenuItems(List<MainMenuRec> menuItems) {
            this.menuItems = menuItems;
        }

        public int getCount() {
            // The row count is the item count halved and rounded up: 5 items give floor(2.5 + 0.5)
            // = 3 rows, and 4 items give floor(2.0 + 0.5) = 2.
            return (int) Math.floor((float) menuItems.size() / 2 + 0.5f);
        }

        public MainMenuRec getMenuItem(int position) {
            // Returns null past the end of the list, which getView uses to spot an empty second
            // slot.
            return position >= menuItems.size() ? null : menuItems.get(position);
        }

        public Object getItem(int position) {
            return getMenuItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; nothing in this class looks rows up by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, and convertView is not reused.
            View view = getLayoutInflater().inflate(R.layout.mainmenurec, null);
            Button btn1 = (Button) view.findViewById(R.id.btn1);
            Button btn2 = (Button) view.findViewById(R.id.btn2);

            // Row p shows items 2p and 2p+1, e.g. row 2 shows items 4 and 5.
            MainMenuRec item = getMenuItem(position * 2);

            btn1.setText(item.getTitle());
            btn1.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(item.getImageResId()), null, null);
            btn1.setOnClickListener(menuClickListener);
            btn1.setEnabled(item.isEnabled());
            // The tag carries the MainMenuRec so menuClickListener can read the item's id from the
            // pressed button.
            btn1.setTag(item);

            MainMenuRec item2 = getMenuItem(position * 2 + 1);
            if (item2 != null) {
                btn2.setText(item2.getTitle());
                btn2.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(item2.getImageResId()), null, null);
                btn2.setOnClickListener(menuClickListener);
                btn2.setEnabled(item2.isEnabled());
                btn2.setTag(item2);
            } else {
                // With an odd count the last row's second slot is null. For 5 items, row 2 asks
                // for index 5 and hides btn2. INVISIBLE keeps its space, so btn1 stays in the left
                // column.
                btn2.setVisibility(View.INVISIBLE);
            }

            return view;
        }
    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        // Dispatches on the id of the MainMenuRec stored in the button's tag; an id with no case
        // does nothing.
        public void onClick(View view) {
            MainMenuRec item = (MainMenuRec) view.getTag();
            switch (item.getId()) {
                case 1:
                    //Вывести список сообщений с ЦУ
                    Intent intent = new Intent(getBaseContext(), frmMessageList.class);
                    startActivity(intent);
                    finish();
                    break;
                case 2:
                    //резервные заказы
                    intent = new Intent();
                    intent.setClass(frmMainMenu.this, frmReservationOrderList.class);
                    startActivity(intent);
                    finish();
                    break;
                case 3:
                    // Before the meter screen opens, the shared taxometer is cleared: no tariff,
                    // order number -1, zero fixed sum, the default logo as order id, and reset
                    // counters.
                    getSession().getTaxometerInstance().setTariff(null);
                    getSession().getTaxometerInstance().setOrderNumber(-1);
                    getSession().getTaxometerInstance().setFixedSum(BigDecimal.ZERO);
                    getSession().getTaxometerInstance().setOrderId(appSettings.getDefaultLogo());
                    getSession().getTaxometerInstance().resetCounters();
                    //Показать окно таксометра
                    intent = new Intent(getBaseContext(), frmGPSMeter.class);
                    startActivity(intent);
                    finish();
                    break;
                case 4:
                    //Запустить навигатор
                    NavigatorAppAdapter.navigate(frmMainMenu.this, navigatorAdapter, appSettings, "", 0.0, 0.0, true, false);
                    break;
                case 5:
                    //Новости
                    intent = new Intent();
                    intent.setClass(frmMainMenu.this, frmNews.class);
                    intent.putExtra("showtype", 3);
                    startActivity(intent);
                    finish();
                    break;
                case 6:
                    //Фотоосмотр
                    PacketClientStateAddInfoBaseRequest packetClientStateAddInfo = getSession().requestAddInfoPhotoOsmotr();
                    intent = new Intent();
                    intent.setClass(frmMainMenu.this, frmConfirmation.class);
                    intent.putExtra("namebutton", "Фотоосмотр");
                    intent.putExtra("text", packetClientStateAddInfo.getMessage().replace("\\n","\n"));
                    intent.putExtra("iconid", R.drawable.shoot);
                    intent.putExtra("visiblebtn", packetClientStateAddInfo.isSuccessful());
                    // Request code 3 sends the confirmed result to the photo inspection branch of
                    // onActivityResult.
                    startActivityForResult(intent, 3);
                    break;
                case 7:
                    //ВЫХОД
                    intent = new Intent();
                    intent.setClass(getBaseContext(), frmConfirmation.class);
                    intent.putExtra("namebutton", "ВЫХОД");
                    intent.putExtra("text", "ВЫ УВЕРЕНЫ ?");
                    intent.putExtra("iconid", R.drawable.close_32x8);
                    intent.putExtra("visiblebtn", true);
                    // Request code 2 maps to the exit branch of onActivityResult.
                    startActivityForResult(intent, 2);
                    break;
                case 8:
                    intent = new Intent();
                    intent.setClass(frmMainMenu.this, frmNews.class);
                    startActivity(intent);
                    finish();
                    break;
                case 9:
                    //Включение-выключение звука при приходе заказа
                    appSettings.setSoundFreeOrder(!appSettings.isSoundFreeOrder());
                    finish();
                    break;
                case 10:
                    //Включение-выключение дневной темы
                    appSettings.toggleThemeMode();
                    finish();
                    break;
                case 11:
                    //ИСТОРИЯ
                    intent = new Intent();
                    intent.setClass(getBaseContext(), frmHistory.class);
                    startActivity(intent);
                    finish();
                    break;
                case 12:
                    //ТРЕВОГА
                    intent = new Intent();
                    intent.setClass(getBaseContext(), frmConfirmation.class);
                    intent.putExtra("namebutton", "ТРЕВОГА");
                    intent.putExtra("text", "ВЫ УВЕРЕНЫ ?");
                    intent.putExtra("iconid", R.drawable.alarm_32x8);
                    intent.putExtra("visiblebtn", true);
                    // Request code 1 maps to the alarm branch of onActivityResult.
                    startActivityForResult(intent, 1);
                    break;
                case 13:
                    //Автовключение/выключение при Встречных Заказах
                    try {
                        // The session call comes first, with the negated current value. If it
                        // throws ProtocolException, the local flip below is skipped, so the
                        // setting keeps its old value and an error is shown.
                        appSettings.getSession().setMeetOrderForAuto(!appSettings.isMeetOrderForAuto());
                        appSettings.setMeetOrderForAuto(!appSettings.isMeetOrderForAuto());
                        if (appSettings.isMeetOrderForAuto())
                            Toast.makeText(frmMainMenu.this, "Прием встречных заказов ВКЛЮЧЕН", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(frmMainMenu.this, "Прием встречных заказов ВЫКЛЮЧЕН", Toast.LENGTH_LONG).show();
                    } catch (ProtocolException pe) {
                        appSettings.getSession().showError("Ошибка", "Произошла ошибка при отправке данных");
                        pe.printStackTrace();
                    }
                    // The menu closes whether or not the server call succeeded.
                    finish();
                    break;
                case 14:
                    //включить-выключить предварительные заказы
                    try {
                        // Same order as case 13: the server call first, then the local predvarOrderForAuto
                        // flip.
                        session.setPredvarOrderForAuto(!appSettings.isPredvarOrderForAuto());
                        appSettings.setPredvarOrderForAuto(!appSettings.isPredvarOrderForAuto());
                        if (appSettings.isPredvarOrderForAuto())
                            Toast.makeText(frmMainMenu.this, "Назначение предварительных заказов ВКЛЮЧЕНО", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(frmMainMenu.this, "Назначение предварительных заказов ВЫКЛЮЧЕНО", Toast.LENGTH_SHORT).show();
                    } catch (ProtocolException pe) {
                        pe.printStackTrace();
                        // On failure only a toast appears; the local flag keeps its old value
                        // because the throw skips the settings flip.
                        Toast.makeText(frmMainMenu.this, "Ошибка при обращение к серверу!", Toast.LENGTH_SHORT).show();
                    }
                    intent = new Intent();
                    // RESULT_OK is set even after a failed server call.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
                case 15:
                    // Unlike most items, the menu stays open until a region is picked in the
                    // dialog.
                    showRegionDialog();
                    break;
            }

        }
    };

    /**
     * Builds a radio-button dialog with one entry per configured region. Picking one saves it as
     * the current region and closes both the dialog and the menu.
     */
    private void showRegionDialog() {
        final Dialog dialog = new Dialog(this);
        if (appSettings.isDayTheme()) {
            int backgroundColor = getResources().getColor(R.color.White);
            // The filter multiplies each RGB channel by 0 and then adds the White resource color,
            // so the dialog background is painted in that color whatever its own pixels; alpha is
            // kept.
            dialog.getWindow().getDecorView().getBackground().setColorFilter(new LightingColorFilter(0xFF000000, backgroundColor));
        }
        dialog.setTitle("Выбор региона");

        dialog.setContentView(R.layout.radiobutton_dialog);

        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.radio_group);
        // RadioGroup makes the buttons added in this loop mutually exclusive.
        for (final District district : appSettings.getRegions()) {
            RadioButton btn = new RadioButton(this);
            btn.setText(district.getName());
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // Regions are matched by index, not by object identity, so the saved region is checked
            // even when it is a different District instance.
            if (district.getIndex() == appSettings.getCurrentRegion().getIndex()) {
                btn.setChecked(true);
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The region is saved only on a click, so closing the dialog without a pick
                    // changes nothing and leaves the menu open.
                    appSettings.setCurrentRegion(district);
                    dialog.dismiss();
                    finish();
                }
            });
            group.addView(btn);
        }
        dialog.show();
    }

    public void onClickBtnCancel(View view) {
        finish();
    }

}
