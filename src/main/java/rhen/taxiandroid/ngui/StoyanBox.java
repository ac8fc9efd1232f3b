/*
 * Draws one stoyan record as a coloured tile showing its name and a count line; the entry with
 * index -1 also shows the distance to the nearest order. setStoyan must be called before refresh,
 * because refresh reads the record, status and settings it stores. refresh picks the background by
 * priority: an isFinishRayon record first, then the stoyan the status marks as current, then
 * records with orders, and otherwise the theme background. It then adds the settings' theme
 * colour.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import rhen.taxiandroid.packet.StoyanRecord;
import rhen.taxiandroid.packet.StoyanStatus;
import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.ngui.fort.R;

public class StoyanBox extends LinearLayout {
    /**
     * refresh looks these three views up again every time it runs, so it always uses the children
     * the layout holds at that moment.
     */
    private TextView nameView=(TextView)findViewById(R.id.stoyanName);
    private TextView ekipView=(TextView)findViewById(R.id.stoyanEkip);
    private TextView distanceView=(TextView)findViewById(R.id.nearDistance);
    private StoyanRecord stoyanRec;
    private StoyanStatus stoyanState;
    private AppSettings settings;
    private int lastCount=0;
    Context context;
    int themeBackground;

    private void initAttributes() {
        TypedArray themeAttributes= context.getTheme().obtainStyledAttributes(new int[]{
                android.R.attr.colorBackground,
                android.R.attr.textColorPrimary,
        });
        // Falls back to the given default when the theme defines no background colour.
        themeBackground=themeAttributes.getColor(0,0xFF00FF);
        themeAttributes.recycle();
    }

    public StoyanBox(Context context) {
        super(context);
        this.context=context;
        initAttributes();
    }

    public StoyanBox(Context context,AttributeSet attrs) {
        super(context,attrs);
        this.context=context;
        initAttributes();
    }

    public StoyanBox(Context context,AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
        this.context=context;
        initAttributes();
    }

    public void refresh() {
        int color=themeBackground;
        // flag 1 means color already holds a colour value. Branches that pick a colour resource id
        // set it to 0, so the id is resolved before use.
        int flag=1;
        String positionPrefix="";
        // On the stoyan the status marks as current and checked, the count line is prefixed with
        // the position. For example, position 3 with 2 ekip and 5 orders shows 3/2-5.
        if(stoyanState.getCheckedOnStoyan()&&stoyanRec.getIdx()==stoyanState.getCurrentStoyanId()) {
            positionPrefix=stoyanState.getCurrentStoyanPosition()+"/";
        }

        if(stoyanRec.isFinishRayon()) {
            flag=0;
            color=R.color.Blue;
        }  else if(stoyanState.getCheckedOnStoyan()&&stoyanRec.getIdx()==stoyanState.getCurrentStoyanId()) {
            flag=0;
            color=R.color.Green;
        } else if(stoyanRec.getOrderCount()>0) {
            if(stoyanRec.getColor()!=0) {
                color=stoyanRec.getColor()+AppSettings.colorBlack;
            } else {
                flag=0;
                color=R.color.Orange;
            }
        }

        nameView=(TextView)findViewById(R.id.stoyanName);
        ekipView=(TextView)findViewById(R.id.stoyanEkip);
        distanceView=(TextView)findViewById(R.id.nearDistance);
        distanceView.setVisibility(GONE);
        nameView.setText(stoyanRec.getName());
        // Index -1 shows only the order count and, if the session has a nearest order distance,
        // that distance. A null distance hides the field but keeps its space. With no orders,
        // formatDistance returns null and the field stays gone.
        if(stoyanRec.getIdx()==-1) {
            ekipView.setText(String.valueOf(stoyanRec.getOrderCount()));
            if(Session.getInstance().getNearestOrderDistance()!=null) {
                if(formatDistance(Session.getInstance().getNearestOrderDistance())!=null) {
                    distanceView.setVisibility(VISIBLE);
                    distanceView.setText(formatDistance(Session.getInstance().getNearestOrderDistance()));
                }
            } else {
                distanceView.setVisibility(INVISIBLE);
            }
        } else {
            ekipView.setText(positionPrefix+stoyanRec.getEkipCount()+"-"+stoyanRec.getOrderCount());
        }

        // flag==0 means color holds a color resource id rather than a color value
        if(flag==0) {
            color=getResources().getColor(color);
        }
        // The theme colour from the settings is added to the chosen colour as a plain int sum.
        setBackgroundColor(settings.getThemeColor()+color);
    }

    private String formatDistance(double d) {
        String s;
        if(stoyanRec.getOrderCount()>0) {
            // Below 950 the distance is rounded to whole metres, so 437.6 gives 438 м. From 950 up
            // it shows in kilometres with at most one decimal, rounded half up: 1234 gives 1.2 км
            // and 950 gives 1 км. The decimal separator follows the default locale.
            if(d<950) {
                s= Math.round(d)+" м";

            } else {
                DecimalFormat df=new DecimalFormat("#.#");
                df.setRoundingMode(RoundingMode.HALF_UP);
                s=df.format(d/1000)+" км";
            }

        } else {
            s=null;
        }
        return s;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setStoyan(StoyanRecord rec,StoyanStatus aState,AppSettings settings) {
        if(lastCount<rec.getOrderCount()) {
        }
        stoyanRec=rec;
        lastCount=stoyanRec.getOrderCount();
        applyState(aState,settings);
    }

    public StoyanRecord getStoyanRec() {
        return stoyanRec;
    }

    private void applyState(StoyanStatus stoyanStatus,AppSettings settings) {
        this.settings=settings;
        // A null status is replaced by a fresh one that is not checked on any stoyan, so refresh
        // can read the status without a null check.
        if(stoyanStatus==null) {
            stoyanState=new StoyanStatus();
            stoyanState.setCheckedOnStoyan(false);
            stoyanState.setCurrentStoyanId(0);
            stoyanState.setCurrentStoyanPosition(0);
            stoyanState.getPreliminaryOrders().clear();
        } else {
            this.stoyanState=stoyanStatus;
        }
    }
}
