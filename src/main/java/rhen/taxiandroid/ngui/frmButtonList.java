/*
 * Shows a one-column list of buttons built either from the session's tariffs (listType 1) or from
 * the message history (listType 2), chosen by the "listkey" extra. onCreate only reads the screen
 * metrics and the list type. The list itself is built in setupViews through populateList.
 * populateList sizes the grid, turns each source record into a ButtonItem and hands the list to
 * ButtonAdapter. Pressing a button returns that item's caption, index, body and date as a
 * RESULT_OK result and closes the screen. The adapter reads the activity's listType field to
 * decide how many lines a button may show.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rhen.taxiandroid.packet.Message2;
import rhen.taxiandroid.packet.Tariff;
import rhen.taxiandroid.ngui.fort.R;

public class frmButtonList extends LoadingActivity {

	DisplayMetrics metrics;
	GridView gridView;
	/**
	 * Filled from the "listkey" extra in onCreate; both populateList and ButtonAdapter.getView
	 * branch on it.
	 */
	int listType;
	Context context;
	TextView warnView;
	ButtonAdapter adapter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmmessagelist);

        // populateList reads these metrics to size the grid, so they are filled here, before the
        // list is built.
        metrics =  new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		context = this;
		
		Bundle extras = getIntent().getExtras();
		listType = extras.getInt("listkey");       
		
    }
    public void onClickBtnCansel(View v) {
    	finish();
    }
    
    private void populateList(int listType) {
		gridView = (GridView) findViewById(R.id.gridViewList);
		warnView = (TextView) findViewById(R.id.tvWarn);
		
		//расчет высоты в 85% экрана
        ViewGroup.LayoutParams paramsGrid = gridView.getLayoutParams();
        // The cast truncates the result. For example, a 1920-pixel-high screen gives 1920 * 0.85 =
        // 1632 pixels.
        paramsGrid.height =  (int) (metrics.heightPixels * 0.85);
        paramsGrid.width =  metrics.widthPixels;
        gridView.setLayoutParams(paramsGrid);
        gridView.setNumColumns(1);
				
		adapter = new ButtonAdapter(context);
		
		switch (listType) {
		case 1: //список тарифов
			List<ButtonItem> tariffItems = new ArrayList<ButtonItem>();
			// Each element is cast to Tariff. The item index is the tariff's own index, not its
			// position, so the "idx" result holds that tariff index.
			Iterator it = ((TaxiApplication)getApplicationContext()).getSettings().getTariffs().iterator();
			
    		while (it.hasNext()) {
    			Tariff tariff = (Tariff) it.next();
    			ButtonItem bt = new ButtonItem();
    			bt.setBody(tariff.name);			
    			bt.setIndex(tariff.index);
    			tariffItems.add(bt);
    		}
			
			adapter.setItems(tariffItems);

			// The warning text only appears when there are no rows; the empty adapter is still
			// attached to the grid.
			if (tariffItems.size() > 0) {		
				warnView.setVisibility(View.GONE);
			} else {
				warnView.setVisibility(View.VISIBLE);
				warnView.setText("НЕТ ДОСТУПНЫХ ТАРИФОВ");
			}
    		break;
		case 2: //список сообщений
			List<ButtonItem> messageItems = new ArrayList<ButtonItem>();
			// Here the index is the position i in the returned history list, so "idx" identifies a
			// message by its place in that list.
			List<Message2> lstMessages = getSession().requestMessageHistory();
			
    		for (int i= 0; i< lstMessages.size(); i ++) {
    			Message2 msg = lstMessages.get(i);

    			ButtonItem bt = new ButtonItem();
    			bt.setCaption(msg.getTitle());			
    			bt.setBody(msg.getBodyOneLine());
    			bt.setDate(msg.getMsgDate());
    			bt.setIndex(i);
    			messageItems.add(bt);
    		}

			adapter.setItems(messageItems);

			if (messageItems.size() > 0) {		
				warnView.setVisibility(View.GONE);
			} else {
				warnView.setVisibility(View.VISIBLE);
				warnView.setText("НЕТ СООБЩЕНИЙ");
			}
			break;
		}
		
		
		gridView.setAdapter(adapter);

    	// Shows the row's text as a toast; the cast assumes the row view is the Button that
    	// ButtonAdapter creates.
    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
	            Button button = (Button) v;
	            
	            Toast toast = Toast.makeText(context,                                	
		                       "Выбран пункт списка: "+button.getText(), 2000);
		               		   toast.show();
				
			}
		});
	}
    //ButtonItem   -----------------------------------------------
	private class ButtonItem {

		/**
		 * Every field starts as an empty string or 0, so fields a tariff item never sets (caption,
		 * date) come back empty in the result.
		 */
		private String caption;
		private String date; //дата сообщения
		private String body; //тело сообщения
		private int idx; //индекс сообщения
			
		ButtonItem(){
			date = "";
			caption = "";
			body = "";
			idx = 0;			
		}
			
		public void setCaption(String cap) {
			caption = cap;
		}
		
		public String getCaption() {
			return(caption);
		}
			
		public void setBody(String bdy) {
			body = bdy;
		}
		
		public String getBody() {
			return(body);
		}		
			
		/**
		 * With date "D" and body "B" the label is "D - B". Tariff items have no date, so their
		 * label is just the body.
		 */
		public String getLabel() {	
			if ("".equals(date)) { 
				return body;
			} else 
				return date + " - " + body;
		}
		
		public void setDate(String dt) {
			date = dt;
		}
		
		public String getDate() {
			return(date);
		}
		
		public void setIndex(int index) {
			idx = index;
		}
		
		public int getIndex() {
			return(idx);
		}
	}

//ButtonAdapter   -----------------------------------------------
public class ButtonAdapter extends BaseAdapter {
	/**
	 * Must be set through setItems before the adapter is used, because getCount and getView read
	 * it directly.
	 */
	private List<ButtonItem> items;
	private Context context;
	
	public ButtonAdapter(Context c) {
		this.context = c;
	}
	
	public void setItems(List<ButtonItem> items) {
		this.items = items;
	}
	
	public int getCount() {
		return items.size();
	}
	
	public Object getItem(int position) {
		return getItemAt(position);
	}
	
	
	public ButtonItem getItemAt(int position) {
		return items.get(position);
	}
	
	/**
	 * Always 0; clicks find their item through the position stored in the button's tag instead.
	 */
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Button b;
		// Recycled rows are reused as Buttons. New buttons fill the row width and wrap their
		// height.
		if(convertView == null) {
			b = new Button(context);
			b.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
														ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			b = (Button) convertView;
		}
		
		ButtonItem btItem = items.get(position);
			
		b.setText(btItem.getLabel());
		// The tag is rewritten on every bind, so a recycled button always points at the row it
		// currently shows.
		b.setTag(Integer.valueOf(position));
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		b.setMinLines(2);
		// Message rows may wrap to three lines. Tariff rows get a two-line minimum with no maximum
		// set here.
		if (listType == 2) {
			b.setMaxLines(3);
		}
		
		// A new listener replaces the old one on every bind. It reads the tag at click time rather
		// than capturing the position.
		b.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Button clickedButton = (Button) v;
				int clickedPosition = ((Integer)clickedButton.getTag()).intValue();				
				ButtonItem clickedItem = items.get(clickedPosition);    
				
		        
		        Intent intent = new Intent();
		        intent.putExtra("caption", clickedItem.getCaption());
		        intent.putExtra("idx", clickedItem.getIndex());
		        intent.putExtra("body", clickedItem.getBody());
		        intent.putExtra("date", clickedItem.getDate());
		        
	            // Sets the result on the enclosing activity. The context passed in populateList is
	            // that same activity, so the cast and finish close this screen.
	            setResult(RESULT_OK, intent);
	            ((Activity) context).finish();
				
			}
		});
		return b;
	}
}

	@Override
	protected void loadData() {        
		
	}
	
	@Override
	protected void onDataLoaded() {
		
	}
	
	@Override
	protected void setupViews() {
		// loadData and onDataLoaded do nothing, so all the list data is read here while the views
		// are set up.
		populateList(listType);
	}

}
