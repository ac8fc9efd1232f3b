package rhen.taxiandroid.ngui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import rhen.taxiandroid.AppHost;
import rhen.taxiandroid.ngui.fort.R;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Rule public AppHost host = new AppHost();

    static void dump(View v, String ind) {
        if (!v.isShown()) return;
        if (v instanceof TextView) System.out.println("[dump] " + ind + ((TextView) v).getText() + " en=" + v.isEnabled());
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) dump(((ViewGroup) v).getChildAt(k), ind + " ");
    }

    @Test public void menu() {
        ShadowLog.stream = System.out;
        host.logIn("101", null);
        frmStoyanList list = host.waitFor(frmStoyanList.class);
        for (String item : new String[]{"Сообщение диспетчеру","Предварит. заказы","Таксометр","Карта","Тревога","Личный кабинет","Св.заказы","История","Режим","Включить назначение встречных заказов","Включить назначение предварительных заказов"}) {
            host.waitFor(frmStoyanList.class).onClickBtnMenu(null);
            host.idle(300);
            System.out.println("[dump] ===== " + item);
            try { host.click(item); host.idle(1500); } catch (Throwable t) { t.printStackTrace(System.out); }
            System.out.println("[dump] top " + host.current() + " outside " + host.outsideIntents());
            if (host.current() != null) dump(host.current().getWindow().getDecorView(), "");
            for (int i = 0; i < 4 && !(host.current() instanceof frmStoyanList); i++) { host.current().finish(); host.idle(300); }
        }
    }
}
