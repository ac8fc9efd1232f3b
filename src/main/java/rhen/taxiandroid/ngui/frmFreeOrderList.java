/*
 * Lists the free orders for one stoyan, the nearby orders, or the order history, chosen by the
 * "freelist" and "stoyanidx" extras. loadData fetches a Vector of OrderRecord from the session,
 * and onDataLoaded passes it to showOrders. showOrders rebuilds the adapter and sets up taps: a
 * free order becomes the session's active order and opens frmOrderPredlag, while a history entry
 * becomes the history order and opens frmOrderHistory. OrderAdapter draws each order with its
 * category, rating icon, distance, destination, theme colours and cost. While the screen is
 * visible, the shared SoundPlayer carries the stoyan index and is disabled.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.content.Intent;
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

import money.text.Currency;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Vector;

import rhen.taxiandroid.format.Formats;
import rhen.taxiandroid.packet.CostType;
import rhen.taxiandroid.packet.ListFreeOrdersResponse;
import rhen.taxiandroid.packet.OrderCost;
import rhen.taxiandroid.packet.OrderRecord;
import rhen.taxiandroid.system.SoundPlayer;
import rhen.taxiandroid.ngui.fort.R;

public class frmFreeOrderList extends LoadingActivity {


	GridView gridView;
	Context context;
	OrderAdapter adapter;
	TextView stoyanView;
	int stoyanIdx;
	String stoyanName;
	boolean freeList;
	/**
	 * Replaced by each load; showOrders hands this same Vector to the adapter.
	 */
	Vector orders;
	TextView noOrderView;
	SoundPlayer soundPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmfreeorderlist);

		Bundle extras = getIntent().getExtras();
		stoyanIdx = extras.getInt("stoyanidx");
		stoyanName = extras.getString("stoyanname");
		freeList = extras.getBoolean("freelist");

		stoyanView = (TextView) findViewById(R.id.tvStoyanName);
		stoyanView.setText(stoyanName);
		noOrderView = (TextView) findViewById(R.id.tvNoOrder);

		context = this;
		orders = new Vector();

		soundPlayer = TaxiApplication.getInstance().getSoundPlayer();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void onClickBtnCansel(View v) {
		finish();
	}

	public void onClickBtnRefresh(View v) {
		// Fetches the list again through startLoading.
		startLoading();
	}

	private void showOrders(Vector ovec) {
		gridView = (GridView) findViewById(R.id.gridViewList);
		gridView.setNumColumns(1);

		// A new adapter on every call, so a refresh replaces all rows.
		adapter = new OrderAdapter(context);
		adapter.setOrders(ovec);
		gridView.setAdapter(adapter);
		// With no orders the grid is made INVISIBLE but keeps the empty adapter.
		if (ovec.isEmpty()) {
			noOrderView.setVisibility(TextView.VISIBLE);
			gridView.setVisibility(GridView.INVISIBLE);
		} else {
			noOrderView.setVisibility(TextView.GONE);
			gridView.setVisibility(GridView.VISIBLE);
		}
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {

				// freeList decides both which session slot gets the order and which screen opens.
				if (freeList) {
					getSession()
							.setActiveOrder(
									(OrderRecord) adapter
											.getOrderAt(position));

					Intent intent = new Intent();
					intent.setClass(context, frmOrderPredlag.class);
					intent.putExtra("freeorder", true);
					startActivity(intent);
				} else {

					getSession().setHistoryOrder(
							(OrderRecord) adapter
									.getOrderAt(position));

					Intent intent = new Intent();
					intent.setClass(context, frmOrderHistory.class);
					startActivity(intent);

				}
			}
		});
	}

	@Override
	protected void loadData() {
		// The old Vector is cleared before it is replaced by the new result.
		orders.clear();
		orders = requestOrders();
		// A failed load gives null; it is shown as an empty list.
		if (orders == null) orders = new Vector();
	}

	@Override
	protected void onDataLoaded() {
		showOrders(orders);
	}

	@Override
	protected void setupViews() {

	}

	private Vector requestOrders() {

		Vector ovec = new Vector();

		if (freeList) {
			// A stoyanIdx of -1 asks for nearby orders instead of one stoyan's list. A null stoyan
			// response leaves the empty Vector. The history request ignores stoyanIdx.
			if (stoyanIdx == -1) {
				ovec = getSession().requestNearOrders();
			} else {
				ListFreeOrdersResponse flist = getSession().requestFreeOrders(stoyanIdx);
				if (flist != null) {
					ovec = flist.getOrders();
				}
			}
		} else {
			ovec = getSession().requestHistory();
		}
		return ovec;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only while this screen is visible does the player carry the stoyan index; onPause resets
		// it to -1.
		soundPlayer.currentState = stoyanIdx;
		soundPlayer.enabled = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		soundPlayer.currentState = -1;
	}

	public class OrderAdapter extends BaseAdapter {
		private Vector orders;

		private Context context;

		public OrderAdapter(Context ctx) {
			this.context = ctx;
		}

		public void setOrders(Vector orders) {
			this.orders = orders;
		}

		public int getCount() {
			return orders.size();
		}

		public Object getItem(int position) {
			return getOrderAt(position);
		}

		public OrderRecord getOrderAt(int position) {
			// Elements are stored untyped, so each is cast to OrderRecord.
			return (OrderRecord) orders.elementAt(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				v = inflater.inflate(R.layout.ordergrid, null);
			} else {
				v = convertView;
			}

			// текущая запись заказа
			OrderRecord or = getOrderAt(position);
			LinearLayout llBck = (LinearLayout) v.findViewById(R.id.llData);
			TextView pCat = (TextView) v.findViewById(R.id.tvCategory);
			pCat.setText(or.getPhoneCat());
			TextView lFrom = (TextView) v.findViewById(R.id.tvFrom);
			ImageView imgClnt = (ImageView) v.findViewById(R.id.imgRating);
			LinearLayout llImg = (LinearLayout) v.findViewById(R.id.llImage);

			// рейтинг показываем только в списке свободных заказов
			if (freeList && or.getRating() > 0) {
				imgClnt.setVisibility(ImageView.VISIBLE);
				if (or.getRating() == 1)
					imgClnt.setImageResource(R.drawable.ratingww1);
				if (or.getRating() == 2)
					imgClnt.setImageResource(R.drawable.ratingww2);
				if (or.getRating() == 3)
					imgClnt.setImageResource(R.drawable.ratingww3);
				if (or.getRating() == 4)
					imgClnt.setImageResource(R.drawable.ratingww4);
				if (or.getRating() == 5)
					imgClnt.setImageResource(R.drawable.ratingww5);
			} else {
				imgClnt.setVisibility(ImageView.INVISIBLE);
			}

			// при включенной дистанции показываем расстояние до точки 'ОТ'
			if (or.getDistance() > 0 && getSession().getSettings().isDistanceEnabled()) {
				DecimalFormat fmt = new DecimalFormat("#.#");
				lFrom.setText(fmt.format((double) or.getDistance() / 1000.0)
						+ "км. " + or.getFrom());// расстояние в км и через пробел сам адрес
			} else {
				lFrom.setText(or.getFrom()); // иначе только адрес
			}

			TextView lTo = (TextView) v.findViewById(R.id.tvTo);
			lTo.setText("-> " + or.getTo());// адрес точки назначения

			// темная/светлая тема
			int colorATheme = R.color.Blue_dark;
			if (settings.isDayTheme())
				colorATheme = R.color.White;

			pCat.setBackgroundColor(getResources().getColor(colorATheme));
			lFrom.setBackgroundColor(getResources().getColor(colorATheme));
			lTo.setBackgroundColor(getResources().getColor(colorATheme));
			imgClnt.setBackgroundColor(getResources().getColor(colorATheme));
			llImg.setBackgroundColor(getResources().getColor(colorATheme));

			TextView lCost = (TextView) v.findViewById(R.id.tvCost);
			OrderCost orderCost = or.getOrderCost();

			// The cost is shown only when costs are enabled, the cost exists, its type is known
			// and its value is above zero.
			if (getSession().getSettings().isCostEnabled() && orderCost != null
					&& orderCost.getCostType() != CostType.UNKNOWN
					&& orderCost.getCost().compareTo(BigDecimal.ZERO) > 0) {
				Currency currency = Currency.UNKNOWN;
				// The settings currency is used only when the order has a tariff; otherwise the
				// currency stays UNKNOWN.
				if (or.getTariff() != null) {
					currency = Currency.parse(session.getSettings().getCurrencyCode());
				}
				Formats formats = new Formats(currency);
				lCost.setVisibility(TextView.VISIBLE);
				String costText = formats.money.formatFull(orderCost.getCost());
				// Approximate costs get their type's symbol in front of the formatted amount.
				lCost.setText(orderCost.getCostType() == CostType.APPROXIMATE ? orderCost
						.getCostType().getSymbol()
						+ costText
						: costText);
				lCost.setBackgroundColor(getResources().getColor(colorATheme));
			} else {
				lCost.setVisibility(TextView.GONE);
			}

			return v;
		}
	}

}
