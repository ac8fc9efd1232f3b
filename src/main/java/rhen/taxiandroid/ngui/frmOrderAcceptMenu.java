/*
 * Offers the actions for the order in progress: messages, calling the client, reporting arrival,
 * the order's address list and reserved orders. Buttons read the session's client state and
 * current order record. Call is disabled in state 12, and arrival is enabled only in substate 6.
 * The message, call, arrival and reservation buttons close the menu after acting, while the map
 * button leaves it open beneath the address chooser.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import rhen.taxiandroid.packet.AddressItem;
import rhen.taxiandroid.system.Base64Codec;
import rhen.taxiandroid.system.MenuItem;
import rhen.taxiandroid.ngui.fort.R;

public class frmOrderAcceptMenu extends LoadingActivity {
       final int callOption = 1;
       final int addressOption = 2;

        private Button toAddressButton ;
        MenuItem gpsSource = null;
        NavigatorAppAdapter navigatorApps;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                this.requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.setContentView(R.layout.frmorderacceptmenu);
                Button callButton = (Button) this.findViewById(R.id.btnCall);

                // Call is disabled only in state 12.
                if (getSession().getClientState().getState() == 12)
                        callButton.setEnabled(false);
                else
                        callButton.setEnabled(true);

                this.toAddressButton = (Button) this.findViewById(R.id.btnToAddress);
                navigatorApps = NavigatorAppAdapter.create(this, getSession());
        }


        public void onClickBtnMessage(View view) {
                startActivity(new Intent(this.getBaseContext(), frmMessageList.class));
             // Закрываем форму
                finish();
        }

        public void onClickBtnCall(View view) {

                // Dials directly only when the setting allows it and the order has a non-empty
                // phone; ACTION_DIAL opens the dialer with the number rather than placing the
                // call. Otherwise the session sends a fixed request text instead.
                if (getSession().getSettings().isCallClientDirect() && getSession().getClientState().getOrderRecord().getPhone() != null && !"".equals(getSession().getClientState().getOrderRecord().getPhone())) {
                        startActivity(new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + getSession().getClientState().getOrderRecord().getPhone())));
                }
                else {
                    getSession().sendMessage(true, -1, "Соедините меня с клиентом");
                }
            ;// Закрываем форму
                finish();
        }

        public void onClickBtnToAddress(View view) {
                // Arrival is reported only when the meter says the crew is in place; otherwise a
                // warning is shown, and the menu closes either way.
                if (getSession().getTaxometerInstance().isEkipInPlace())
                        getSession().notifyArrived();
                else
                        getSession().showInfo("Внимание!!!","Вы находитесь не по адресу!");
            ;// Закрываем форму
                finish();

        }

        public void onClickBtnMap(View view) {
                Intent intent = new Intent();
                intent.setClass(this.getBaseContext(), frmChooseAddress.class);
                // The address list goes to frmChooseAddress as one Base64-encoded string extra
                // named "adrlist".
                intent.putExtra("adrlist", AddressItem.encodeList(getSession().getClientState().getOrderRecord().getAddressList(), Base64Codec.getInstance()));
                startActivity(intent);
        }

        public void onClickBtnBack(View view) {
                this.finish();
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
        }

        @Override
        protected void loadData() {
        }

        @Override
        protected void onDataLoaded() {

        }

        @Override
        protected void setupViews() {
                // Arrival is available only in substate 6.
                if(getSession().getClientState().getSubState()==6)
                        toAddressButton.setEnabled(true);
                else
                        toAddressButton.setEnabled(false);

        }




        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
        }


	public void onClickBtnReservOrders(View view) {

		// The reservation list opens and this menu closes behind it.
		Intent intent = new Intent();
		intent.setClass(this, frmReservationOrderList.class);
		startActivity(intent);

	    // Закрываем форму
		finish();

		
	}}
