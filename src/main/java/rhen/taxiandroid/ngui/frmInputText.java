/*
 * Collects a message and its addressee, either the dispatcher or a crew number, and hands them
 * back to the caller as an OK result. Both radio buttons share one listener that brings the crew
 * field and the forDisp flag in line with the dispatcher button's state. The send button checks
 * the crew number before returning.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import rhen.taxiandroid.ngui.fort.R;

public class frmInputText extends BaseActivity {

    private RadioButton dispRadio;
    private RadioButton ekipRadio;
    private TextView ekipText;
    private TextView messageText;
    private boolean forDisp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frminputtext);
        dispRadio = (RadioButton) findViewById(R.id.rbDisp);
        dispRadio.setChecked(true);
        ekipRadio = (RadioButton) findViewById(R.id.rbEkip);
        ekipText = (TextView) findViewById(R.id.edEkip);
        messageText = (TextView) findViewById(R.id.edMessageText);

        dispRadio.setOnClickListener(radioClickListener);
        ekipRadio.setOnClickListener(radioClickListener);

        // Applies the starting dispatcher mode, so the crew field begins disabled and forDisp
        // matches the checked button.
        setDispMode(dispRadio.isChecked());
    }

    View.OnClickListener radioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setDispMode(dispRadio.isChecked());
        }
    };

    private void setDispMode(boolean mode) {
        ekipText.setEnabled(!mode);
        // onClickBtnSend reads forDisp, not the radio buttons. Clearing the field in dispatcher
        // mode keeps an old crew number from staying on screen.
        forDisp = mode;
        if (mode) {
            ekipText.setText("");
        }
    }

    public void onClickBtnBack(View view) {
        finish();
    }

    public void onClickBtnSend(View view) {

        String ekipStr = ekipText.getText().toString();
        String message = messageText.getText().toString();
        try {
            // The crew is sent as -1 when the message goes to the dispatcher. Otherwise an empty
            // or non-numeric crew field throws in parseInt, so no result is set, the screen stays
            // open and a toast shows what was typed.
            int e = -1;
            if (!forDisp) {
                e = Integer.parseInt(ekipStr);
            }
            Intent intent = new Intent();
            intent.putExtra("ekip", e);
            intent.putExtra("text", message);
            intent.putExtra("forDisp", forDisp);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            Toast.makeText(this, "Неправильно выбран экипаж: " + ekipStr, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
