/*
 * Shows the points of a route as large bold buttons, labelling the first as the origin and the
 * others as destinations. Tapping a button hands its point to the RoutePointListener. create
 * builds the adapter and sets the point list; the constructor also builds a map app chooser from
 * the session.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.packet.AddressItem;

public class RoutePointAdapter extends BaseAdapter {
    /**
     * Set by create. getCount reads its size, so it must be non-null before the list asks for
     * rows.
     */
    List<AddressItem> points;
    Activity activity;
    View view;
    Session session;
    RoutePointListener listener;
    NavigatorAppAdapter appChooser;

    private RoutePointAdapter(Activity activity,View view,Session session,RoutePointListener listener) {
        this.activity=activity;
        this.view=view;
        this.session=session;
        this.listener=listener;
        appChooser=NavigatorAppAdapter.create(this.activity,session);
    }

    public void setPoints(List<AddressItem> list) {
        this.points=list;
    }

    @Override
    public int getCount() {
        return points.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty list; getCount is then 0, so the list never requests a row.
        return points.size()>0?points.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent) {
        final AddressItem rec=(AddressItem)getItem(position);
        String pre= "";
        // Row 0 is the origin. Destinations are numbered only when there are more than two points:
        // with three points the rows read Куда 1: and Куда 2:, and with two the single destination
        // reads Куда :.
        if(position==0) {
            pre= "Откуда:";
        } else if(points.size()>2) {
            pre="Куда "+position+":";
        } else {
            pre="Куда :";
        }
        Button view;
        if(convertView==null) {
            view=new Button(activity);
            view.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.FILL_PARENT,
                    ListView.LayoutParams.WRAP_CONTENT));
        } else {
            view=(Button)convertView;
        }
        view.setTypeface(null,Typeface.BOLD);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
        view.setText(pre+" "+rec.getAddress());
        view.setMinLines(2);
        // The point is stored in the tag, so the click handler reads it back from the button and
        // stays correct after a recycled button is rebound to another row.
        view.setTag(rec);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressItem rec=(AddressItem)((Button)v).getTag();
                listener.onSelect(rec);
            }
        });
        return view;
    }

    public static RoutePointAdapter create(Activity activity,View view,List<AddressItem> points,Session session,RoutePointListener listener) {
        RoutePointAdapter adapter=new RoutePointAdapter(activity,view,session,listener);
        adapter.setPoints(points);
        return adapter;
    }

    public interface RoutePointListener {
        void onSelect(AddressItem item);
    }
}
