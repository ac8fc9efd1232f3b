/*
 * Lets the driver pick a message template from settings and, after confirmation, send it through
 * the session. setupViews fills a one-column grid with one bold button per template. The button
 * labelled "Другое" opens frmInputText for free text, and any other button sends its own label.
 * Both paths store the pending message in messageText, ekipId and forDisplay, then call
 * confirmSend, which opens frmConfirmation. An OK result from it either opens the dialer with the
 * client's phone or sends the message, and in both cases closes the list.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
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

import rhen.taxiandroid.ngui.fort.R;
import rhen.taxiandroid.system.AppSettings;

public class frmMessageList extends LoadingActivity {
	GridView gridView;
	TextView warningView;
	Context context;
	private AppSettings prefs;
	MessageAdapter adapter;
	/**
	 * The two request codes let onActivityResult tell the text-input result from the confirmation
	 * result.
	 */
	final int requestInput=1;
	final int requestConfirm=2;
	/**
	 * These hold the pending message between a button click, the input result and the confirmation
	 * result.
	 */
	String messageText;
	int ekipId;
	boolean forDisplay;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmmessagelist);
		prefs = ((TaxiApplication) getApplicationContext()).getSettings();
		context = this;
	}
	
	public void onClickBtnCansel(View v) {
		finish();
	}

	/**
	 * Views are looked up here rather than in onCreate, so this needs the layout from onCreate
	 * already set.
	 */
	private void populateList(String[] list) {
		gridView = (GridView) findViewById(R.id.gridViewList);
		warningView = (TextView) findViewById(R.id.tvWarn);
		gridView.setNumColumns(1);
		adapter = new MessageAdapter(context);
		adapter.setItems(list);
		gridView.setAdapter(adapter);
		
		// An empty template array shows the warning text instead of an empty grid.
		if(list.length==0) {
			warningView.setText("НЕТ ДАННЫХ");
			warningView.setVisibility(warningView.VISIBLE);
		} else {
			warningView.setVisibility(warningView.GONE);
		}
		
		gridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				Button v = (Button)view;
				Toast.makeText(context, "Выбран пункт списка: "+v.getText(), 2000).show();
			}
			
		});
	}
	
	public class MessageAdapter extends BaseAdapter {

		private Context context;
		/**
		 * setItems replaces this default with the array it is given; the array is not copied.
		 */
		private String[] items = { "aaa" };

		public MessageAdapter(Context context) {
			this.context = context;
		}

		public void setItems(String[] items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int pos) {
			return getItemText(pos);
		}

		public String getItemText(int pos) {
			return items[pos];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Button txtView;
			// A recycled button keeps its layout params, but text, style and listener are set
			// again on every bind, since it may have shown another row.
			if (convertView == null) {
				txtView = new Button(context);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				txtView.setLayoutParams(params);
			} else {
				txtView = (Button) convertView;
			}
			txtView.setTypeface(null,Typeface.BOLD);
			txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			txtView.setText(items[position]);
			txtView.setMinLines(2);
			// A new listener is set on each bind and reads the label at click time, so it always
			// acts on the text now shown.
			txtView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					Button b = (Button) v;
					
					// The label must match exactly; any other text, including surrounding spaces,
					// is treated as a template.
					if(b.getText().toString().equals("Другое")) {
						Intent intent= new Intent(getBaseContext(),frmInputText.class);
						startActivityForResult(intent, requestInput);
					} else {
						messageText=b.getText().toString();
						// A template goes with ekipId -1 and forDisplay true, the same defaults
						// onActivityResult uses for missing input extras.
						ekipId=-1;
						forDisplay=true;
						confirmSend();
					}
				}
			});
			return txtView;
		}
	}

	@Override
	protected void loadData() {
		
	}

	@Override
	protected void setupViews() {
		// The grid holds exactly the templates stored in settings.
		populateList(prefs.getMessageTemplates());
	}

	@Override
	protected void onDataLoaded() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		    
	    // The extras from the input form take these defaults when absent: ekip -1, forDisp true.
	    if (resultCode ==Activity.RESULT_OK && requestCode==requestInput) {
	    	messageText = data.getStringExtra("text");
	    	ekipId = data.getIntExtra("ekip", -1);
	    	forDisplay = data.getBooleanExtra("forDisp", true);
	    	confirmSend();
	    }
	    
	    if (resultCode ==Activity.RESULT_OK && requestCode==requestConfirm) {
	    	// a request to be connected with the client dials the client's phone instead of sending a message
	    	if(this.messageText.toLowerCase().contains("соедините")&&this.messageText.toLowerCase().contains("клиентом") && getSession().getSettings().isCallClientDirect()
	    			&& getSession().getClientState().getOrderRecord().getPhone()!=null && !"".equals(getSession().getClientState().getOrderRecord().getPhone())) {
	    		// ACTION_DIAL only opens the dialer with the number filled in; the user still
	    		// places the call.
	    		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+getSession().getClientState().getOrderRecord().getPhone()));
		    	startActivity(intent);
	    	} else {
				getSession().sendMessage(forDisplay, ekipId, this.messageText);
	    	}
	    	
	    	// The list closes after a confirmed send or dial. A cancelled confirmation leaves it
	    	// open with the pending fields kept.
	    	finish();
	    }
	}
	
	private void confirmSend() {
		Intent intent= new Intent();
		intent.setClass(context, frmConfirmation.class);
		intent.putExtra("namebutton","ОТПРАВИТЬ");
		// The confirmation text is the question, a blank line, and then the message itself.
		intent.putExtra("text","ОТПРАВИТЬ СООБЩЕНИЕ?"+"\n\n"+messageText);
		intent.putExtra("iconid",R.drawable.message_32x8);
		intent.putExtra("visiblebtn", true);
		this.startActivityForResult(intent, requestConfirm);
    }
}
