/*
 * Shows one taxi order offer to the driver and sends the driver's answer, either accepting with an
 * arrival time in minutes or refusing. The flag read in onCreate picks the source: an offer from
 * the session (answered through requestOrderAction) or the session's active free order (taken
 * through takeOrder). setupViews fills the views through showOrder and starts a one-second
 * countdown on a background Timer, and a refusal is sent when it reaches zero. The accept and
 * confirm-refusal buttons open other screens, and their results come back through
 * onActivityResult. Every answer goes through the synchronized sendResponse, so only the first
 * answer is sent.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import money.text.Currency;
import rhen.taxiandroid.packet.AddressItem;
import rhen.taxiandroid.packet.CostType;
import rhen.taxiandroid.packet.FreeOrderTakeResponse;
import rhen.taxiandroid.packet.OfferRequest;
import rhen.taxiandroid.packet.OfferResponseAck;
import rhen.taxiandroid.packet.OrderCost;
import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.comm.ProtocolException;
import rhen.taxiandroid.format.Formats;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.Base64Codec;
import rhen.taxiandroid.system.ServerClock;

public class frmOrderPredlag extends LoadingActivity {

    /**
     * Request code for the arrival-time picker; the confirmation screen uses the literal 2
     * instead.
     */
    final int REQUEST_ACCEPT = 1;
    /**
     * Set once in onCreate from the "freeorder" extra; it chooses the order source, the timeout,
     * the cancel behaviour and which server call answers.
     */
    boolean isFreeOrder = false;
    /**
     * True only for a preorder whose end time has not passed when showOrder ran; onClickBtnAccept
     * reads it to pick which extras to send.
     */
    boolean hasPreorderTime = false;
    /**
     * Kept so the timer's background thread can reach the activity and finish it.
     */
    private Context hostContext;
    private TextView timerText;
    private Timer countdownTimer;
    /**
     * Seconds left on the countdown. The timer thread reads and decrements it, and showOrder sets
     * it to 30 for a free order or to the offer's timeout.
     */
    int remainingTime;
    /**
     * Whole minutes until the preorder end time, as text; set only when that time has not passed,
     * so it is meaningful only while hasPreorderTime is true.
     */
    String minutesLeft;
    private TextView commentsText;
    private TextView fromText;
    private TextView toText;
    private TextView categoryText;
    private TextView clientText;
    private TextView endTimeText;
    private TextView ratingText;
    private ImageView ratingImage;
    private TextView ratingCountText;
    private Button cancelButton;
    private Button acceptButton;
    private TextView fineInfoText, otherRegionText;
    NavigatorAppAdapter navigatorApps;
    private LinearLayout dataLayout, orderCostLayout;
    private TextView orderCostText;
    /**
     * The order being shown, whichever source it came from; both the free-order and offer paths
     * set it in showOrder.
     */
    private OrderRecord currentOrder;
    private OrderRecord freeOrder;
    private OfferRequest offer;
    /**
     * Result of the last requestOrderAction call; its success flag decides whether an error
     * message is shown.
     */
    private OfferResponseAck lastResult;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmorderpredlag);
        hostContext = this;

        this.timerText = (TextView) findViewById(R.id.tvTimer);
        this.commentsText = (TextView) findViewById(R.id.tvComments);
        this.fromText = (TextView) findViewById(R.id.tvFrom);
        this.toText = (TextView) findViewById(R.id.tvTo);
        this.categoryText = (TextView) findViewById(R.id.tvCategory);
        this.clientText = (TextView) findViewById(R.id.tvClient);
        this.endTimeText = (TextView) findViewById(R.id.tvEndTime);
        this.ratingText = (TextView) findViewById(R.id.tvRating);
        this.ratingImage = (ImageView) findViewById(R.id.imgRating2);
        this.ratingCountText = (TextView) findViewById(R.id.tvRatingCnt);
        this.cancelButton = (Button) findViewById(R.id.btnCansel);
        this.acceptButton = (Button) findViewById(R.id.btnAccept);
        this.fineInfoText = (TextView) findViewById(R.id.tvFineInfo);
        this.otherRegionText = (TextView) findViewById(R.id.tvOtherRegionName);
        this.dataLayout = (LinearLayout) findViewById(R.id.llData);
        this.orderCostText = (TextView) findViewById(R.id.tvOrderCost);
        this.orderCostLayout = (LinearLayout) findViewById(R.id.llOrderCost);

        // Read before any order data is loaded, because it decides whether the order comes from
        // getActiveOrder or getOffer.
        isFreeOrder = getIntent().getExtras().getBoolean("freeorder");

        applyColors();
    }


    public void onClickBtnCansel(View v) throws ProtocolException {
        // A free order needs no confirmation: sendResponse(false, 0) only finishes the screen,
        // because sendFreeOrderResponse contacts the server only when accepting.
        if (isFreeOrder) {
            sendResponse(false, 0);
        } else {
            // For an offer, refusal needs confirmation first; the confirmation screen gets the
            // order's fine text, and a RESULT_OK under code 2 sends the refusal in
            // onActivityResult.
            Intent i = new Intent();
            i.setClass(hostContext, frmConfirmation.class);
            i.putExtra("namebutton", "ОТКАЗ");
            i.putExtra("text", "ВЫ УВЕРЕНЫ ?");
            i.putExtra("iconid", R.drawable.prev_32x8);
            i.putExtra("visiblebtn", true);
            i.putExtra("fineinfo", currentOrder.getFineInfo());
            startActivityForResult(i, 2);
        }
    }

    /**
     * frmMinuteList lets the driver pick the arrival time and returns it as "minuteTime" under
     * request code REQUEST_ACCEPT.
     */
    public void onClickBtnAccept(View v) {

        Intent intent = new Intent(getBaseContext(), frmMinuteList.class);

        //Проверка на предварительный заказ
        if (hasPreorderTime) { //Если предварительный
            intent.putExtra(frmMinuteList.Companion.getIsPredvarKey(), true);
            //Если предварительный, то передаем оставшиеся до старта минуты
            intent.putExtra(frmMinuteList.Companion.getPredvarTimeKey(), minutesLeft);
            intent.putExtra(frmMinuteList.Companion.getArrivingTimeMinutesKey(), BigDecimal.ZERO.toString());
        } else {
            // The default arrival time comes from the same session object showOrder read, so it
            // matches the order on screen.
            BigDecimal minutesArriving = isFreeOrder ? getSession().getActiveOrder().getArrivingTimeMinutes()
                    : getSession().getOffer().getOrderRecord().getArrivingTimeMinutes();

            intent.putExtra(frmMinuteList.Companion.getIsPredvarKey(), false);
            intent.putExtra(frmMinuteList.Companion.getPredvarTimeKey(), "");
            intent.putExtra(frmMinuteList.Companion.getArrivingTimeMinutesKey(), minutesArriving.toString());
        }
        startActivityForResult(intent, REQUEST_ACCEPT);
    }

    public void onClickBtnMap(View v) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), frmChooseAddress.class);
        // The address list is encoded with the Base64 codec and passed as one extra string.
        intent.putExtra("adrlist", AddressItem.encodeList(currentOrder.getAddressList(), Base64Codec.getInstance()));
        startActivity(intent);
    }

    private synchronized void sendResponse(boolean on, int t) throws ProtocolException {
        // The timer thread and the UI thread both answer through here; the first answer finishes
        // the screen, and a later one is dropped.
        if (isFinishing()) return;
        if (isFreeOrder) {
            sendFreeOrderResponse(on, t);
        } else {
            sendOrderResponse(on, t);
        }
    }

    /**
     * Cancels the countdown before the network call so the timer cannot send a second answer, then
     * finishes even when there is no session or the server reports failure.
     */
    private void sendOrderResponse(boolean on, int t) throws ProtocolException {

        if (getSession() != null) {
            countdownTimer.cancel();

            OrderRecord orderToAnswer = offer.getOrderRecord();
            // on is accept or refuse, and t is the chosen arrival minutes, which is 0 for
            // refusals.
            lastResult = getSession().requestOrderAction(orderToAnswer, on, t);

            if (!lastResult.isSuccessful()) {
                getSession().showMessage(10, "Ошибка", "Ошибка. " + lastResult.getMessage());
            }
        }
        finish();
    }

    /**
     * Only an acceptance reaches the server; a refusal or a missing session just closes the
     * screen.
     */
    private void sendFreeOrderResponse(boolean on, int t) {

        if (getSession() != null) {
            if (on) {
                countdownTimer.cancel();

                // The cast keeps only the low 8 bits, so t must lie within -128..127 to reach
                // takeOrder unchanged.
                FreeOrderTakeResponse result = getSession().takeOrder(freeOrder, (byte) t);
                if (!result.isSuccessful()) {
                    getSession().showMessage(10, "Ошибка", result.getMessage());
                }
            }
        }
        finish();
    }


    private void showOrder() {

        // A free order gets a fixed 30-second countdown and a cancel button labelled "Back"; an
        // offer uses the timeout carried by the offer.
        if (isFreeOrder) {
            freeOrder = getSession().getActiveOrder();
            currentOrder = freeOrder;
            cancelButton.setText("Назад");
            remainingTime = 30;
        } else {
            offer = getSession().getOffer();
            currentOrder = offer.getOrderRecord();
            remainingTime = offer.getTimeOut();
        }

        //Если текущий регион не совпадает с административным районом заказа, то показываем надпись
        if (currentOrder.getDistrictIdx() != settings.getCurrentRegion().getIndex()) {
            otherRegionText.setText("Регион: " + settings.getDistrictName(currentOrder.getDistrictIdx()));
            otherRegionText.setVisibility(View.VISIBLE);
        } else {
            otherRegionText.setVisibility(View.GONE);
        }

        hasPreorderTime = currentOrder.isPredvar();
        // Minutes until the preorder end time, using server time. Integer division truncates
        // toward zero: 90 s ahead gives 1, and 30 s past gives 0, which is not below zero, so the
        // order still counts as a preorder with "0" minutes.
        long diff = ((currentOrder.getPredvarEndTime()).getTime()
                - (ServerClock.now()).getTime()) / (60 * 1000);

        // Если заказ забит, как предварительный с уже истёкшим сроком, мы его рассматриваем, как обычный
        if (diff < 0)
            hasPreorderTime = false;
        else
            minutesLeft = String.valueOf(diff);

        // Each of these appends to the text already in the view, which holds the label from the
        // layout, so showOrder must run only once per screen.
        commentsText.setText(commentsText.getText() + currentOrder.getComment());
        // The distance is divided by 1000 and shown with at most one decimal before "км.": 3400
        // becomes "3.4км.".
        if (currentOrder.getDistance() > 0) //Прибавляем к адресу отбытия расстояние до адреса
            fromText.setText(fromText.getText() + new DecimalFormat("#.#").format(currentOrder.getDistance() / 1000.0) + "км. " + currentOrder.getFrom());
        else
            fromText.setText(fromText.getText() + currentOrder.getFrom());
        toText.setText(toText.getText() + currentOrder.getTo());
        categoryText.setText(categoryText.getText() + currentOrder.getPhoneCat());
        clientText.setText(clientText.getText() + currentOrder.getFio());


        if (hasPreorderTime) {
            endTimeText.setVisibility(View.VISIBLE);
            Calendar c = Calendar.getInstance();
            // The end time is shown in the zone "GMT+" plus the configured offset, as zero-padded
            // hours and minutes.
            c.setTimeZone(TimeZone.getTimeZone("GMT+" + getSession().getSettings().getTimeZoneOffset()));
            c.setTime(currentOrder.getPredvarEndTime());
            endTimeText.setText(endTimeText.getText()
                    + currentOrder.padTwoDigits(c.get(Calendar.HOUR_OF_DAY))
                    + ":" + currentOrder.padTwoDigits(c.get(Calendar.MINUTE)));
        } else {
            endTimeText.setVisibility(View.GONE);
        }
        // The rating row is shown only for ratings above 0; only values 1 to 5 set an image, so
        // other positive values keep the layout's image.
        if (currentOrder.getRating() > 0)
        {
            ratingText.setVisibility(View.VISIBLE);
            ratingImage.setVisibility(View.VISIBLE);
            ratingCountText.setVisibility(View.VISIBLE);

            if (currentOrder.getRating() == 1)
                ratingImage.setImageResource(R.drawable.ratingb1);
            if (currentOrder.getRating() == 2)
                ratingImage.setImageResource(R.drawable.ratingb2);
            if (currentOrder.getRating() == 3)
                ratingImage.setImageResource(R.drawable.ratingb3);
            if (currentOrder.getRating() == 4)
                ratingImage.setImageResource(R.drawable.ratingb4);
            if (currentOrder.getRating() == 5)
                ratingImage.setImageResource(R.drawable.ratingb5);

            int lastDigitInt, afterLastDigitInt;
            String ocenka, ocnka1, ocnka2, ocnka5;
            ocenka = "";
            ocnka1 = " оцен" + "ка";
            ocnka2 = " оцен" + "ки";
            ocnka5 = " оцен" + "ок";
            //Склонение слова "оценка" по последним цифрам количества оценок
            lastDigitInt = Integer.parseInt(Integer.toString(currentOrder.getRatingCount()).substring(Integer.toString(currentOrder.getRatingCount()).length() - 1));
            if (currentOrder.getRatingCount() > 10)
                afterLastDigitInt = Integer.parseInt(Integer.toString(currentOrder.getRatingCount()).substring(Integer.toString(currentOrder.getRatingCount()).length() - 2));
            else afterLastDigitInt = -1;
            if (afterLastDigitInt >= 11 && afterLastDigitInt <= 14) ocenka = ocnka5;
            else if (lastDigitInt == 1) ocenka = ocnka1;
            else if (lastDigitInt >= 2 && lastDigitInt <= 4) ocenka = ocnka2;
            else ocenka = ocnka5;

            ratingCountText.setText(currentOrder.getRatingCount() + ocenka);
        }
        else
        {
            ratingText.setVisibility(View.GONE);
            ratingImage.setVisibility(View.GONE);
            ratingCountText.setVisibility(View.GONE);
        }
        // The fine text is shown only when it is neither null nor empty.
        if (currentOrder.getFineInfo() != null && !"".equals(currentOrder.getFineInfo())) {
            fineInfoText.setVisibility(View.VISIBLE);
            fineInfoText.setText(currentOrder.getFineInfo());
        } else fineInfoText.setVisibility(View.GONE);

        //Отображение информации о предполагаемой стоимости заказа
        OrderCost orderCost = currentOrder.getOrderCost();
        // The cost is shown only when its type is known and the amount is above zero; an
        // APPROXIMATE cost gets its type symbol prefixed, for example before the formatted amount.
        if (currentOrder != null && !orderCost.getCostType().equals(CostType.UNKNOWN) && orderCost.getCost().compareTo(BigDecimal.ZERO) > 0) {
            Currency currency = Currency.UNKNOWN;
            // The currency comes from the settings only when the order has a tariff; otherwise
            // it stays UNKNOWN.
            if (currentOrder.getTariff() != null)
                currency = Currency.parse(settings.getCurrencyCode());
            Formats format = new Formats(currency);
            orderCostLayout.setVisibility(View.VISIBLE);
            String costString = format.money.formatFull(orderCost.getCost());
            if (orderCost.getCostType().equals(CostType.APPROXIMATE)) {
                costString = orderCost.getCostType().getSymbol() + costString;
            }
            orderCostText.setText(costString);
        } else {
            orderCostLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code REQUEST_ACCEPT is the accept flow and 2 is the confirmed refusal. A missing
        // "minuteTime" sends 0 minutes.
        if (resultCode == RESULT_OK && requestCode == REQUEST_ACCEPT) {
            // Sends an acceptance with the chosen minutes; a ProtocolException closes the screen
            // without any message.
            int t = data.getIntExtra("minuteTime", 0);
            try {
                sendResponse(true, t);
            } catch (ProtocolException e) {
                finish();
            }
        }

        // The confirmation screen returned OK, so the refusal is sent.
        if (resultCode == RESULT_OK && requestCode == 2) {
            try {
                sendResponse(false, 0);
            } catch (ProtocolException e) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown if the activity is destroyed some other way, so the timer thread
        // does not keep answering.
        if (countdownTimer != null) countdownTimer.cancel();
    }

    //не позволяет выйти по кнопке <-

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Returning true for Back and Home marks both keys as handled here, so they do not close
        // the offer.
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_HOME:
                return true;
        }
        return super.onKeyDown(keycode, e);
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void onDataLoaded() {
        // Builds the navigation-app adapter from the loaded session.
        navigatorApps = NavigatorAppAdapter.create(this, getSession());
    }

    @Override
    protected void setupViews() {
        // The order must be shown first, because showOrder sets remainingTime before the timer
        // reads it.
        showOrder();

        countdownTimer = new java.util.Timer();
        // Runs every 1000 ms from the start. Each tick posts the current seconds to the UI thread,
        // then refuses at zero and decrements. Starting at 30, it shows 30 down to 0 and sends the
        // refusal on the 31st tick.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The value is copied first because the posted Runnable runs later on the UI
                // thread, after remainingTime has been decremented.
                final int shown = remainingTime;
                timerText.post(new Runnable() {
                    @Override
                    public void run() {
                        timerText.setText("Таймер: " + String.valueOf(shown) + " сек.");
                    }
                });

                if (remainingTime <= 0) {
                    try {
                        sendResponse(false, 0);
                    } catch (ProtocolException ignored) {
                    }
                    ((Activity) hostContext).finish();
                }
                remainingTime--;
            }
        }, 0, 1000);
    }

    /**
     * The day theme keeps green; otherwise darker green is used and the data block and fine text
     * get dark backgrounds. It runs in onCreate, after the views are looked up.
     */
    private void applyColors() {
        int clientDataColor = getResources().getColor(R.color.Green);

        if (!settings.isDayTheme()) {
            clientDataColor = getResources().getColor(R.color.Green_dark);
            dataLayout.setBackgroundColor(getResources().getColor(R.color.Black));
            fineInfoText.setBackgroundColor(getResources().getColor(R.color.Red_dark));
        }
        clientText.setBackgroundColor(clientDataColor);
        commentsText.setBackgroundColor(clientDataColor);
        orderCostLayout.setBackgroundColor(clientDataColor);
        toText.setBackgroundColor(clientDataColor);


    }
}
