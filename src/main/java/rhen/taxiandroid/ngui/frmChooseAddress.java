/*
 * Lets the user pick one of the route addresses passed in as the encoded "adrlist" extra and
 * starts navigation to it through NavigatorAppAdapter. With no addresses, only a default panel is
 * shown; its button starts navigation with an empty address and zero coordinates. Otherwise
 * RoutePointAdapter fills the grid and reports the chosen address back through onSelect. An
 * address can also arrive as a serialized "extobject" in the result for request code 1; every path
 * ends in useAddress.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import rhen.taxiandroid.packet.AddressItem;
import rhen.taxiandroid.system.Base64Codec;
import rhen.taxiandroid.ngui.fort.R;

public class frmChooseAddress extends BaseActivity implements RoutePointAdapter.RoutePointListener {
    NavigatorAppAdapter mapHelper;
    GridView addressGrid;
    /**
     * Starts empty, so a missing extras bundle leads to the default panel.
     */
    List<AddressItem> addresses = new ArrayList<AddressItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frmchooseaddress);

        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            addresses = AddressItem.decodeList(extras.getString("adrlist"), Base64Codec.getInstance());
        }

        // Created once and shared by the default button and useAddress.
        mapHelper = NavigatorAppAdapter.create(this, getSession());

        addressGrid = (GridView) findViewById(R.id.lvAddress);
        LinearLayout llDefault = (LinearLayout)findViewById(R.id.llDefault);

        if (addresses.size() == 0) {
            llDefault.setVisibility(LinearLayout.VISIBLE);
        } else {
            llDefault.setVisibility(LinearLayout.GONE);
            // Passing this activity as the listener is what routes a chosen row into onSelect.
            ListAdapter adapter = RoutePointAdapter.create(this, addressGrid, addresses, getSession(), this);
            addressGrid.setAdapter(adapter);
        }

        Button btnDefault = (Button)findViewById(R.id.btnDefault);
        btnDefault.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same navigate call as useAddress, but with an empty address, 0/0 coordinates
                // and false as the last flag.
                NavigatorAppAdapter.navigate(frmChooseAddress.this, mapHelper, getSession().getSettings(), "", 0, 0, true, false);
            }
        });

        Button btnCansel = (Button)findViewById(R.id.btnCansel);
        btnCansel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {                
                finish();
            }
        });

    }

    @Override
    public void onSelect(AddressItem address) {
        // A kind above 0 gets the imprecise-coordinates warning. Kind 0 with both coordinates
        // exactly 0 gets the unknown-coordinates warning, for example kind 0 at 0/0. Every branch
        // still navigates.
        if (address.getKind() > 0) {
            Toast.makeText(this, "Внимание! Указанный адрес содержит не точные координаты", Toast.LENGTH_LONG).show();
            useAddress(address);
        } else {
            if (address.getLongitude() == 0 && address.getLatitude() == 0) {
                Toast.makeText(this, "Внимание! Координаты адреса неизвестны", Toast.LENGTH_LONG).show();
            }
            useAddress(address);
        }
    }

    private void useAddress(AddressItem address) {
        // Latitude is passed before longitude; the two flags are always true here.
        NavigatorAppAdapter.navigate(this, mapHelper, session.getSettings(), address.getAddress(), address.getLatitude(), address.getLongitude(), true, true);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 is handled. The result extras are read only when the result is
        // RESULT_OK and they are present.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Serializable extObject = extras.getSerializable("extobject");
                        AddressItem address = (AddressItem) extObject;
                        useAddress(address);
                    }
                }
                break;
        }

    }
}
