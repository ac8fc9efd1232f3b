/*
 * Shows a single-column grid of orders with a refresh and a close button. The refresh button calls
 * startLoading; loadData fills the shared orders field from the subclass's requestOrders, and
 * onDataLoaded hands that Vector to bindOrders. bindOrders builds a fresh OrderAdapter and
 * switches between the grid and the no-orders text. A tap on a row passes its position to the
 * subclass's onOrderClick, which can index the same Vector the adapter shows.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import rhen.taxiandroid.packet.OrderCost;
import rhen.taxiandroid.packet.CostType;
import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.format.Formats;
import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.ServerClock;
import money.text.Currency;


/**
 * Base screen for an order list. Subclasses supply the data through requestOrders and handle a
 * tap on a row through onOrderClick.
 */
public abstract class OrderListActivity extends LoadingActivity {

	protected OrderAdapter adapter;
	protected GridView orderGrid;
	protected Context context;
	protected TextView stoyanNameText;
	/**
	 * Holds OrderRecord elements; loadData replaces it with the subclass's result and never leaves
	 * it null.
	 */
	protected Vector orders;
    protected TextView noOrderText;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmbaselistorder);
		this.context = this;
		this.orders = new Vector();
        this.stoyanNameText = this.findViewById(R.id.tvStoyanName);
        this.noOrderText = this.findViewById(R.id.tvNoOrder);
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	
	public void onClickBtnCansel(View view) {
		finish();
	}
	

	public void onClickBtnRefresh(View view) {
        startLoading();
    }
	
	/**
	 * A new adapter is built on every call instead of refilling the old one, so the grid always
	 * shows exactly the Vector passed in. An empty list hides the grid with INVISIBLE and shows
	 * the no-order text; a non-empty one removes that text with GONE.
	 */
	private void bindOrders(Vector orders) {
		orderGrid = (GridView) findViewById(R.id.gridViewList);
		orderGrid.setNumColumns(1);
		adapter = new OrderAdapter(this.context);
		adapter.setOrders(orders);
		orderGrid.setAdapter(adapter);

		if (orders.isEmpty()) {
            this.noOrderText.setVisibility(View.VISIBLE);
            this.orderGrid.setVisibility(View.INVISIBLE);
		} else {
            this.noOrderText.setVisibility(View.GONE);
            this.orderGrid.setVisibility(View.VISIBLE);
		}
		
		// The row position is passed on unchanged, so it indexes the same Vector the adapter was
		// given.
		orderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                onOrderClick(position);
            }
        });
	}

    @Override
    protected void setupViews() {
    }
    
    @Override
    protected void loadData() {
        this.orders.clear();
        this.orders = requestOrders();
        // A failed load gives null; it is shown as an empty list.
        if (this.orders == null) this.orders = new Vector();
    }
    
    @Override
    protected  void onDataLoaded() {
        bindOrders(this.orders);
    }

    protected abstract void onOrderClick(int orderIndex);
    protected abstract Vector requestOrders();

    /**
     * Shows one OrderRecord per row from the Vector given to setOrders, which must be set before
     * the grid asks for getCount.
     */
    public class OrderAdapter extends BaseAdapter {
		private Context context;
		private Vector orders;
        private AppSettings settings;

        @Override
		public Object getItem(int position) {
			return this.getOrder(position);
		}

		public OrderAdapter(Context context) {
			this.context = context;
			this.settings = ((TaxiApplication)this.context.getApplicationContext()).getSettings();
		}

        public void setOrders(Vector orders) {
            this.orders = orders;
        }

        @Override
        public int getCount() {
            return this.orders.size();
        }

		/**
		 * A position past the end yields a new empty OrderRecord instead of throwing.
		 */
		public OrderRecord getOrder(int pos) {
			if (pos >= this.getCount()) {
				return new OrderRecord();
			}
			return (OrderRecord) orders.elementAt(pos);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String fromText = "";

            View v = convertView;

            // Осуществляем привязку компонентов
            if (v == null) {
                LayoutInflater li = getLayoutInflater();
                v = li.inflate(R.layout.ordergrid, null);
            }

            OrderRecord o = getOrder(position);

            TextView category = (TextView) v.findViewById(R.id.tvCategory);
            category.setText(o.getPhoneCat());
            TextView from = (TextView) v.findViewById(R.id.tvFrom);
            ImageView rating = (ImageView) v.findViewById(R.id.imgRating);
            LinearLayout image = (LinearLayout) v.findViewById(R.id.llImage);

            // Ratings 1 to 5 each select their own drawable; a rating of zero or less hides the
            // icon.
            if (o.getRating() > 0) {
                rating.setVisibility(View.VISIBLE);
                if (o.getRating() == 1) {
                    rating.setImageResource(R.drawable.ratingww1);
                }
                if (o.getRating() == 2) {
                    rating.setImageResource(R.drawable.ratingww2);
                }
                if (o.getRating() == 3) {
                    rating.setImageResource(R.drawable.ratingww3);
                }
                if (o.getRating() == 4) {
                    rating.setImageResource(R.drawable.ratingww4);
                }
                if (o.getRating() == 5) {
                    rating.setImageResource(R.drawable.ratingww5);
                }
            } else {
                rating.setVisibility(View.INVISIBLE);
            }

            // Pre-booked orders get their due time in front of the pickup text, converted to the
            // configured zone; for example, an offset of 3 builds the zone id GMT+3.
            if (o.isPredvar()) {
                String s = "";
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("GMT+" + this.settings.getTimeZoneOffset()));
                cal.setTime(o.getFinishOrderTime());
                Calendar now = Calendar.getInstance(cal.getTimeZone());
                now.setTime(ServerClock.now());
                // When the due time falls on the same day of the same year as the server clock,
                // only the time is shown, e.g. (09:05). Otherwise the date is shown as
                // day.month.year: the zero-based month is raised by one and 2000 is subtracted
                // from the year to leave two digits.
                if (cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                        && cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                    s = "(" + OrderRecord.padTwoDigits(cal.get(Calendar.HOUR_OF_DAY))
                            + ":" + OrderRecord.padTwoDigits(cal.get(Calendar.MINUTE)) + ")";
                } else {
                    s = "(" + OrderRecord.padTwoDigits(cal.get(Calendar.DAY_OF_MONTH))
                            + "." + OrderRecord.padTwoDigits((cal.get(Calendar.MONTH)) + 1)
                            + "." + OrderRecord.padTwoDigits(cal.get(Calendar.YEAR) - 2000) + ")";
                }
                fromText = s;
            }

            fromText = fromText + o.getFrom();
            from.setText(fromText);

            TextView to = (TextView) v.findViewById(R.id.tvTo);
            to.setText("-> " + o.getTo());

            // Row background is dark blue at night and white by day; a taken reserve overrides it
            // with orange by day or dark red at night.
            int colorId = R.color.Blue_dark;
            if (this.settings.isDayTheme()) {
                colorId = R.color.White;
            }

            if (o.isTakenReserve()) {
                if (this.settings.isDayTheme()) {
                    colorId = R.color.Orange;
                } else {
                    colorId = R.color.Red_dark;
                }
            }
            TextView costView = (TextView) v.findViewById(R.id.tvCost);
            OrderCost orderCost = o.getOrderCost();
            // Cost is shown only when it is enabled in settings, present, of a known type and
            // strictly positive, so a zero cost hides the field.
            if (getSession().getSettings().isCostEnabled() && orderCost != null && !orderCost.getCostType().equals(CostType.UNKNOWN) && orderCost.getCost().compareTo(BigDecimal.ZERO) > 0) {
                Currency currency = Currency.UNKNOWN;
                // The session currency code is used only when the order has a tariff; otherwise
                // the amount is formatted with Currency.UNKNOWN.
                if (o.getTariff() != null) {
                    String defaultCurrencyCode = session.getSettings().getCurrencyCode();
                    currency = Currency.parse(defaultCurrencyCode);
                }

                Formats formats = new Formats(currency);

                costView.setVisibility(View.VISIBLE);

                String cost = formats.money.formatFull(orderCost.getCost());
                // Only approximate costs get the type's symbol in front of the formatted amount.
                if (orderCost.getCostType().equals(CostType.APPROXIMATE)) {
                    cost = orderCost.getCostType().getSymbol() + cost;
                }
                costView.setText(cost);
                costView.setBackgroundColor(getResources().getColor(colorId));
            } else {
                costView.setVisibility(View.GONE);
            }
            category.setBackgroundColor(getResources().getColor(colorId));
            from.setBackgroundColor(getResources().getColor(colorId));
            to.setBackgroundColor(getResources().getColor(colorId));
            rating.setBackgroundColor(getResources().getColor(colorId));
            image.setBackgroundColor(getResources().getColor(colorId));
            // Cost text is black on the orange background; otherwise it copies the destination
            // text's colors so it matches the row.
            if (colorId == R.color.Orange) {
                costView.setTextColor(Color.BLACK);
            } else {
                costView.setTextColor(to.getTextColors());
            }
            return v;
        }
	}
}
