package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Metadata;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.math.BigDecimal;

import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.AppSettings;

@Metadata(d1 = "\0J\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\u0002\b\u0002\n\u0002\u0010\u0015\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0004\u0018\0 \u001a2\u00020\u0001:\u0001\u001aB\u0005\u00a2\u0006\u0002\u0010\u0002J\u000e\u0010\u0007\u001a\u00020\b2\u0006\u0010\t\u001a\u00020\nJ\u001d\u0010\u000b\u001a\u0004\u0018\u00010\n2\u0006\u0010\f\u001a\u00020\r2\u0006\u0010\u000e\u001a\u00020\u000f\u00a2\u0006\u0002\u0010\u0010J\u000e\u0010\u0011\u001a\u00020\u00122\u0006\u0010\u0013\u001a\u00020\u0014J\u0012\u0010\u0015\u001a\u00020\u00122\b\u0010\u0016\u001a\u0004\u0018\u00010\u0017H\u0016J\u000e\u0010\u0018\u001a\u00020\u00122\u0006\u0010\u0019\u001a\u00020\nR\u000e\u0010\u0003\u001a\u00020\u0004X\u0082.\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0006X\u0082.\u00a2\u0006\u0002\n\0\u00a8\u0006\u001b", d2 = {"Lrhen/taxiandroid/ngui/frmMinuteList;",
        "Lrhen/taxiandroid/ngui/BaseActivity;", "()V", "llMinuteButton", "Landroid/widget/LinearLayout;", "tvPredvar",
        "Landroid/widget/TextView;", "createButton", "Landroid/widget/Button;", "minuteTime", "", "getIndexRoutingTime",
        "waitTimeList", "", "arrivingTimeMinutes", "Ljava/math/BigDecimal;",
        "([ILjava/math/BigDecimal;)Ljava/lang/Integer;", "onClickBtnBack", "", "view", "Landroid/view/View;",
        "onCreate", "savedInstanceState", "Landroid/os/Bundle;", "sendResult", "int", "Companion",
        "taxidriver-android_compatRelease"})
public final class frmMinuteList
        extends BaseActivity
{
    public static final Companion Companion;
    private static String EXT_ISPREDVAR;
    private static String EXT_PREDVARTIME;
    private static String EXT_ARRIVING_TIME_MINUTES;
    private LinearLayout llMinuteButton;
    private TextView tvPredvar;

    static
    {
        EXT_ISPREDVAR = "ispredvar";
        EXT_PREDVARTIME = "predvartime";
        EXT_ARRIVING_TIME_MINUTES = "arriving_time_minutes";
        Companion = new Companion(null);
        EXT_ISPREDVAR = "ispredvar";
        EXT_PREDVARTIME = "predvartime";
        EXT_ARRIVING_TIME_MINUTES = "arriving_time_minutes";
    }

    public static final String getEXT_ISPREDVAR$cp()
    {
        return EXT_ISPREDVAR;
    }

    public static final String getEXT_PREDVARTIME$cp()
    {
        return EXT_PREDVARTIME;
    }

    public static final String getEXT_ARRIVING_TIME_MINUTES$cp()
    {
        return EXT_ARRIVING_TIME_MINUTES;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmminutelist);
        View localView = findViewById(R.id.llMinuteButtons);
        Intrinsics.checkExpressionValueIsNotNull(localView, "findViewById(R.id.llMinuteButtons)");
        this.llMinuteButton = ((LinearLayout)localView);
        View localView1 = findViewById(R.id.tvPredvar);
        Intrinsics.checkExpressionValueIsNotNull(localView1, "findViewById(R.id.tvPredvar)");
        this.tvPredvar = ((TextView)localView1);
        Intent intent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Intrinsics.throwNpe();
        }
        boolean isPredvar = extras.getBoolean(EXT_ISPREDVAR);
        String predvarTime = extras.getString(EXT_PREDVARTIME);
        String arrivingTime = extras.getString(EXT_ARRIVING_TIME_MINUTES);
        Intrinsics.checkExpressionValueIsNotNull(arrivingTime, "extras.getString(EXT_ARRIVING_TIME_MINUTES)");
        BigDecimal arrivingTimeMinutes = new BigDecimal(arrivingTime);
        // a non-zero arrival time below one minute counts as one minute
        if (!Intrinsics.areEqual(arrivingTimeMinutes, BigDecimal.ZERO) && arrivingTimeMinutes.compareTo(BigDecimal.ONE) < 0) {
            arrivingTimeMinutes = BigDecimal.ONE;
        }
        if (isPredvar)
        {
            Intrinsics.checkExpressionValueIsNotNull(predvarTime, "predvartime");
            Button button = createButton(Integer.parseInt(predvarTime));
            LinearLayout buttons = this.llMinuteButton;
            if (buttons == null) {
                Intrinsics.throwUninitializedPropertyAccessException("llMinuteButton");
            }
            buttons.addView(button);
            TextView predvarView = this.tvPredvar;
            if (predvarView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvPredvar");
            }
            predvarView.setVisibility(View.VISIBLE);
        }
        else
        {
            TextView predvarView = this.tvPredvar;
            if (predvarView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("tvPredvar");
            }
            predvarView.setVisibility(View.INVISIBLE);
            Integer nearestIndex = null;
            if (!Intrinsics.areEqual(arrivingTimeMinutes, BigDecimal.ZERO))
            {
                AppSettings prefs = this.settings;
                Intrinsics.checkExpressionValueIsNotNull(prefs, "prefs");
                int[] waitTimeList = prefs.getWaitTimeList();
                Intrinsics.checkExpressionValueIsNotNull(waitTimeList, "prefs.waitTimeList");
                Intrinsics.checkExpressionValueIsNotNull(arrivingTimeMinutes, "arrivingTimeMinutes");
                nearestIndex = getIndexRoutingTime(waitTimeList, arrivingTimeMinutes);
            }
            AppSettings prefs = this.settings;
            Intrinsics.checkExpressionValueIsNotNull(prefs, "prefs");
            for (int minuteTime : prefs.getWaitTimeList())
            {
                Button button = createButton(minuteTime);
                if (nearestIndex != null)
                {
                    int index = nearestIndex.intValue();
                    AppSettings prefs1 = this.settings;
                    Intrinsics.checkExpressionValueIsNotNull(prefs1, "prefs");
                    int[] waitTimeList = prefs1.getWaitTimeList();
                    Intrinsics.checkExpressionValueIsNotNull(waitTimeList, "prefs.waitTimeList");
                    // highlight the button closest to the arrival time
                    if (ArraysKt.indexOf(waitTimeList, minuteTime) == index) {
                        button.setTypeface(Typeface.DEFAULT_BOLD);
                        button.setText(new StringBuilder().append("* ").append(button.getText()).append(" *").toString());
                    }
                }
                LinearLayout buttons = this.llMinuteButton;
                if (buttons == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("llMinuteButton");
                }
                buttons.addView(button);
            }
        }
    }

    public final Integer getIndexRoutingTime(int[] waitTimeList, BigDecimal arrivingTimeMinutes)
    {
        Intrinsics.checkParameterIsNotNull(waitTimeList, "waitTimeList");
        Intrinsics.checkParameterIsNotNull(arrivingTimeMinutes, "arrivingTimeMinutes");
        for (int waitTime : waitTimeList)
        {
            int index = ArraysKt.indexOf(waitTimeList, waitTime);
            if (ArraysKt.getLastIndex(waitTimeList) <= index) {
                return Integer.valueOf(ArraysKt.getLastIndex(waitTimeList));
            }
            int nextWaitTime = waitTimeList[index + 1];
            if ((index == 0 || arrivingTimeMinutes.compareTo(new BigDecimal(waitTime)) >= 0) && (arrivingTimeMinutes.compareTo(new BigDecimal(nextWaitTime)) < 0))
            {
                return new BigDecimal((double) waitTime + 0).compareTo(arrivingTimeMinutes) >= 0 ? Integer.valueOf(index)
                        : Integer.valueOf(index + 1);
            }
        }
        return null;
    }

    public final void sendResult(int minuteTime)
    {
        Intent intent = new Intent();
        intent.putExtra("minuteTime", minuteTime);
        setResult(RESULT_OK, intent);
        finish();
    }

    public final Button createButton(final int minuteTime)
    {
        AppSettings prefs = this.settings;
        Intrinsics.checkExpressionValueIsNotNull(prefs, "prefs");
        Button button;
        if (!prefs.isDayTheme())
        {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(getApplicationContext(), R.style.night_btn_style);
            button = new Button(wrapper);
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_transparent));
        }
        else
        {
            button = new Button(getApplicationContext());
            button.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.btn_default));
            button.setTextColor(getResources().getColor(R.color.Black));
        }
        button.setText(minuteTime + " минут(ы)");
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0F);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                frmMinuteList.this.sendResult(minuteTime);
            }
        });
        return button;
    }

    public final void onClickBtnBack(View view)
    {
        Intrinsics.checkParameterIsNotNull(view, "view");
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Metadata(d1 = "\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0007\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u0014\u0010\u0003\u001a\u00020\u0004X\u0086D\u00a2\u0006\b\n\0\u001a\u0004\b\u0005\u0010\u0006R\u0014\u0010\u0007\u001a\u00020\u0004X\u0086D\u00a2\u0006\b\n\0\u001a\u0004\b\b\u0010\u0006R\u0014\u0010\t\u001a\u00020\u0004X\u0086D\u00a2\u0006\b\n\0\u001a\u0004\b\n\u0010\u0006\u00a8\u0006\u000b", d2 = {"Lrhen/taxiandroid/ngui/frmMinuteList$Companion;",
            "", "()V", "EXT_ARRIVING_TIME_MINUTES", "", "getEXT_ARRIVING_TIME_MINUTES", "()Ljava/lang/String;",
            "EXT_ISPREDVAR", "getEXT_ISPREDVAR", "EXT_PREDVARTIME", "getEXT_PREDVARTIME",
            "taxidriver-android_compatRelease"})
    public static final class Companion
    {
        private Companion()
        {
        }

        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }

        public final String getIsPredvarKey()
        {
            return frmMinuteList.getEXT_ISPREDVAR$cp();
        }

        public final String getPredvarTimeKey()
        {
            return frmMinuteList.getEXT_PREDVARTIME$cp();
        }

        public final String getArrivingTimeMinutesKey()
        {
            return frmMinuteList.getEXT_ARRIVING_TIME_MINUTES$cp();
        }
    }
}
