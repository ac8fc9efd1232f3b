/*
 * Passes the received state and substate extras unchanged to frmTemp with CLEAR_TOP, then finishes
 * itself, so it acts only as a hop into the router.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;

import rhen.taxiandroid.ngui.fort.R;

public class frmToMainForm extends BaseActivity{


    private org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(this.getClass());

    int clientState;
    int clientSubState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate");
        Bundle extras  =getIntent().getExtras();
        clientState = extras.getInt("stateclient");
        clientSubState = extras.getInt("substateclient");

        Intent intent = new Intent(frmToMainForm.this, frmTemp.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("stateclient", clientState);
        intent.putExtra("substateclient", clientSubState);
        startActivity(intent);
        // The layout is set after frmTemp is started, and finish() follows at once.
        setContentView(R.layout.frmtomainform);

        finish();

    }




}
