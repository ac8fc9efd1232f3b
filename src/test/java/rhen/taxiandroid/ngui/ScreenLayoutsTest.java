/*
 * Inflates every layout in LAYOUTS under the day theme and checks that each listed id is present
 * and of the listed class. It then reads each layout's raw XML and checks that every
 * android:onClick names a public void method taking a View on every screen named for that layout.
 * A second test parses the preference XML into a map from key to tag name and compares it with the
 * keys and preference kinds the code uses. It also checks that the attr id IconPreference reads is
 * the app's icon attr.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import rhen.taxiandroid.ngui.fort.R;

/**
 * Every layout the screens use inflates and holds the views their code looks up, of the classes the
 * code casts them to; every android:onClick names a public handler taking a View on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {
    /**
     * The android namespace URI, needed to read android: attributes from the parsers by namespace.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Short aliases keep the rows of LAYOUTS compact.
     */
    private static final Class<?> TV = TextView.class, BT = Button.class, IV = ImageView.class,
            LL = LinearLayout.class, GV = GridView.class;

    /** Layout, the screens (ngui classes) holding its handlers, then view id and class pairs (0: the root). */
    private static final Object[][] LAYOUTS = {
        {R.layout.main, "frmWelcome", R.id.tvVersion, TV, R.id.tvPozivnoy, TV, R.id.edPozyvnoi, EditText.class,
            R.id.edPassword, EditText.class, R.id.tvPozivnoyError, TV, R.id.tvPasswordError, TV,
            R.id.tvConnectError, TV, R.id.cbKnowPassword, CheckBox.class, R.id.llPozivnoy, LL,
            R.id.llPassword, LL, R.id.llAuthData, LL, R.id.llFooter, LL, R.id.scrollView, ScrollView.class},
        {R.layout.frmauth, "frmAuth", R.id.tvAutoName, TV, R.id.tvDriversName, TV, R.id.tvPicodeError, TV,
            R.id.tvDriverNotChoose, TV, R.id.tvAutoNotChoose, TV, R.id.llPinCode, LL, R.id.spAuto, Spinner.class,
            R.id.spDriver, Spinner.class, R.id.edPinCode, EditText.class},
        {R.layout.custom_spinner_dropdown_item, null, 0, TV},
        {R.layout.frmabout, "frmAbout"},
        {R.layout.frmconnecting, "frmConnecting", R.id.tvConnection, TV},
        {R.layout.frmlicenseinfo, null, R.id.webView, WebView.class, R.id.btnReject, View.class, R.id.btnOk, View.class},
        {R.layout.preference_icon, null, R.id.icon, IV, android.R.id.title, TV, android.R.id.summary, TV},
        {R.layout.dialogchooser, null, R.id.listView, ListView.class, R.id.checkBox, CheckBox.class, R.id.btnAsk, BT},
        {R.layout.geoappitem, null, R.id.img, IV, R.id.textView, TV},
        {R.layout.statusbar, null, R.id.imgSatellite, IV, R.id.tvSatCount, TV, R.id.imgConnect, IV, R.id.tvTime, TV,
            R.id.imgBattary, IV, R.id.rlPredvar, RelativeLayout.class, R.id.tvPredvarCnt, TV, R.id.imgPredvar, IV,
            R.id.llRating, LL, R.id.tvRating, TV},
        {R.layout.frmmainmenu, "frmMainMenu", R.id.gridViewList, GV},
        {R.layout.mainmenurec, null, R.id.btn1, BT, R.id.btn2, BT},
        {R.layout.radiobutton_dialog, null, R.id.radio_group, RadioGroup.class},
        {R.layout.frmmainmenutwo, "frmMainMenuTwo", R.id.btnAlarm2, BT, R.id.btnSoundFreeOrder, BT, R.id.btnThemeMode, BT},
        {R.layout.frmmainmenu3, "frmMainMenu3", R.id.btnMeetOrder, BT, R.id.btnPredvarOrder, BT},
        {R.layout.frmmessagelist, "frmMessageList,frmButtonList", R.id.gridViewList, GV, R.id.tvWarn, TV},
        {R.layout.frmtomainform, "frmToMainForm"},
        {R.layout.frmtemp, "frmTemp", R.id.textView1, TV},
        {R.layout.frmmessage, "frmMessage", R.id.sbProgress, SeekBar.class, R.id.tvCaption, TV, R.id.tvMessage, TV,
            R.id.btnExit, BT},
        {R.layout.frmfcmmessage, "frmFcmMessage", R.id.llText, LL, R.id.tvTitle, TV, R.id.tvBody, TV,
            R.id.webView, WebView.class},
        {R.layout.frmnews, "frmNews", R.id.webNews, WebView.class},
        {R.layout.frminputtext, "frmInputText", R.id.rbDisp, RadioButton.class, R.id.rbEkip, RadioButton.class,
            R.id.edEkip, EditText.class, R.id.edMessageText, EditText.class},
        {R.layout.frmconfirmation, "frmConfirmation", R.id.tvConfirm, TV, R.id.btnConfirm, BT, R.id.tvFineInfo, TV},
        {R.layout.frmconfirmationalarm, "frmConfirmation", R.id.tvConfirm, TV, R.id.btnConfirm, BT},
        {R.layout.frmopensmena, "frmOpenSmena", R.id.textView1, TV},
        {R.layout.frmstateclient, "frmStateClient", R.id.btnStateClient, BT, R.id.btnPhotoosmotr, BT,
            R.id.btnChangeTariff, BT, R.id.btnCansel, BT, R.id.btnPayByCard, BT, R.id.tvStateClient, TV},
        {R.layout.frmrating, "frmRating", R.id.button1, BT, R.id.button2, BT, R.id.button3, BT, R.id.button4, BT,
            R.id.button5, BT},
        {R.layout.frmhistory, "frmHistory"},
        {R.layout.frmbaselistorder, "OrderListActivity", R.id.tvStoyanName, TV, R.id.tvNoOrder, TV, R.id.gridViewList, GV},
        {R.layout.frmfreeorderlist, "frmFreeOrderList", R.id.tvStoyanName, TV, R.id.tvNoOrder, TV, R.id.gridViewList, GV},
        {R.layout.ordergrid, null, R.id.tvCategory, TV, R.id.tvFrom, TV, R.id.tvTo, TV, R.id.tvCost, TV,
            R.id.imgRating, IV, R.id.llImage, LL, R.id.llData, LL},
        {R.layout.frmorderpredlag, "frmOrderPredlag", R.id.tvTimer, TV, R.id.tvComments, TV, R.id.tvFrom, TV,
            R.id.tvTo, TV, R.id.tvCategory, TV, R.id.tvClient, TV, R.id.tvEndTime, TV, R.id.tvRating, TV,
            R.id.imgRating2, IV, R.id.tvRatingCnt, TV, R.id.btnCansel, BT, R.id.btnAccept, BT, R.id.tvFineInfo, TV,
            R.id.tvOtherRegionName, TV, R.id.llData, LL, R.id.tvOrderCost, TV, R.id.llOrderCost, LL},
        {R.layout.frmreservorderpredlag, "frmReservOrderPredlag,frmReservOrderConfirm", R.id.tvTitle, TV,
            R.id.tvTimer, TV, R.id.tvComments, TV, R.id.tvFrom, TV, R.id.tvTo, TV, R.id.tvRating, TV,
            R.id.imgRating2, IV, R.id.tvRatingCnt, TV, R.id.tvCategory, TV, R.id.tvClient, TV, R.id.tvTime, TV,
            R.id.tvFineInfo, TV, R.id.tvOtherRegionName, TV, R.id.llData, LL, R.id.tvOrderCost, TV,
            R.id.llOrderCost, LL, R.id.btnCansel, BT, R.id.btnAccept, BT},
        {R.layout.frmminutelist, "frmMinuteList", R.id.llMinuteButtons, LL, R.id.tvPredvar, TV},
        {R.layout.frmorderaccept, "frmOrderAccept", R.id.tvTimer, TV, R.id.tvComments, TV, R.id.tvFrom, TV,
            R.id.tvTo, TV, R.id.tvCategory, TV, R.id.tvClient, TV, R.id.tvStatus, TV, R.id.tvRating, TV,
            R.id.tvOtherRegionName, TV, R.id.imgRating2, IV, R.id.tvRatingCnt, TV, R.id.btnLeft, BT,
            R.id.llData, LL, R.id.tvOrderCost, TV, R.id.llOrderCost, LL, R.id.parentLayout, LL},
        {R.layout.frmorderacceptmenu, "frmOrderAcceptMenu", R.id.btnCall, BT, R.id.btnToAddress, BT},
        {R.layout.frmorderhistory, "frmOrderHistory", R.id.tvTimer, TV, R.id.tvComments, TV, R.id.tvFrom, TV,
            R.id.tvTo, TV, R.id.tvCategory, TV, R.id.tvClient, TV, R.id.tvStatus, TV, R.id.tvRating, TV,
            R.id.imgRating2, IV, R.id.tvRatingCnt, TV, R.id.llData, LL},
        {R.layout.frmstoyanlist, "frmStoyanList", R.id.parentLayout, LL, R.id.gridView1, GV},
        {R.layout.stoyangrid, null, R.id.stoyanbox, "rhen.taxiandroid.ngui.StoyanBox", R.id.stoyanName, TV,
            R.id.stoyanEkip, TV, R.id.nearDistance, TV},
        {R.layout.frmstoyanmenu, "frmStoyanMenu", R.id.tvStoyanName, TV, R.id.btnCheck, BT, R.id.btnCheckFinish, BT},
        {R.layout.frmchooseaddress, null, R.id.lvAddress, GV, R.id.llDefault, LL, R.id.btnDefault, BT,
            R.id.btnCansel, BT},
        {R.layout.frmgpsmeter, "frmGPSMeter", R.id.btnLeft, BT, R.id.btnRight, BT, R.id.llTariff, LL,
            R.id.tvTarifName, TV, R.id.tvTarifMove, TV, R.id.tvTotalCost, TV, R.id.tvDistance, TV,
            R.id.tvTotalTime, TV, R.id.tvCostFullStr, TV, R.id.tvPause, TV, R.id.imgLogo, IV, R.id.parentLayout, LL},
        {R.layout.frmgpsmetermenu, "frmGpsMeterMenu", R.id.btnMeetOrder, BT},
        {R.layout.frmphotoosmotr, "frmPhotoOsmotr", R.id.btnShot, BT, R.id.btnExit, BT, R.id.btnSwitchCamera, BT,
            R.id.llFooter, LL, R.id.llCameraSettings, LL, R.id.btnFlash, BT, R.id.tvHint, TV,
            R.id.tvRejectionReason, TV, R.id.ivVIewPhoto, IV, R.id.gridView, GV, R.id.preview, SurfaceView.class},
        {R.layout.photoosmotrgrid, null, R.id.ivPreview, IV, R.id.ivAdd, IV, R.id.ivAccepted, IV, R.id.tvHint, TV},
    };

    @Test
    public void layoutsHoldTheViewsAndHandlersOfTheirScreens() throws Exception {
        // The theme wrapper lets theme attribute references in the layouts resolve during
        // inflation.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DayTheme);
        Resources res = context.getResources();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Object[] row : LAYOUTS) {
            int layout = (Integer) row[0];
            String name = res.getResourceEntryName(layout);
            // The FrameLayout parent supplies LayoutParams for the root's layout_ attributes.
            // Passing false keeps the root unattached, so the root returned is the layout's own
            // root.
            View root = inflater.inflate(layout, new FrameLayout(context), false);
            // View pairs start at index 2. A row with only a layout and a screen checks no views,
            // only handlers.
            for (int i = 2; i < row.length; i += 2) {
                int id = (Integer) row[i];
                // Id 0 stands for the root itself. For example, custom_spinner_dropdown_item's
                // root must itself be a TextView.
                View view = id == 0 ? root : root.findViewById(id);
                // A class may be given by name and loaded here, as for StoyanBox.
                Class<?> type = row[i + 1] instanceof Class ? (Class<?>) row[i + 1] : Class.forName((String) row[i + 1]);
                String what = name + ": " + (id == 0 ? "root" : res.getResourceEntryName(id));
                assertNotNull(what, view);
                // isInstance accepts subclasses, so a Button passes where TextView or View is
                // listed.
                assertTrue(what + " is " + view.getClass().getName(), type.isInstance(view));
            }
            // A second pass reads the same layout as raw XML to find the onClick attributes.
            XmlResourceParser xml = res.getLayout(layout);
            for (int ev = xml.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
                // Only start tags carry attributes, and getAttributeValue returns null when there
                // is no onClick, so such tags are skipped.
                String handler = ev == XmlPullParser.START_TAG ? xml.getAttributeValue(ANDROID, "onClick") : null;
                if (handler == null) continue;
                // A layout that declares a handler must name at least one screen in its row.
                assertNotNull(name + " names " + handler + " but has no screen", row[1]);
                // A comma list checks the handler on each screen; frmmessagelist, for example, is
                // checked on both frmMessageList and frmButtonList.
                for (String screen : ((String) row[1]).split(",")) {
                    Class<?> cls = Class.forName("rhen.taxiandroid.ngui." + screen);
                    // getMethod finds only public methods, inherited ones included, and throws
                    // when none takes a View. The return type must be void.
                    assertEquals(name + ": " + screen + "." + handler, void.class, cls.getMethod(handler, View.class).getReturnType());
                }
            }
        }
        // frmWelcome sets RelativeLayout params on the scroll view.
        View main = inflater.inflate(R.layout.main, new FrameLayout(context), false);
        // A fresh inflation of main is checked for the scroll view's direct parent, since
        // frmWelcome gives it RelativeLayout params.
        assertTrue(main.findViewById(R.id.scrollView).getParent() instanceof RelativeLayout);
    }

    /**
     * The preference screen holds every key frmPrefs and AppSettings look up, each on its kind of preference;
     * IconPreference's hard-coded attr id is the app's icon attr.
     */
    @Test
    public void preferenceScreenHoldsTheKeysOfTheCode() throws Exception {
        // Only raw XML is parsed here, so the plain application resources are used without a
        // theme.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Map<String, String> kinds = new HashMap<>();
        // The preference screen is stored as a layout resource, so getLayout gives its parser.
        XmlResourceParser xml = res.getLayout(R.layout.frmprefs);
        for (int ev = xml.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
            if (ev != XmlPullParser.START_TAG) continue;
            // A key may be a string reference, which is resolved to its text, or a literal. A ref
            // of 0 means it is not a reference.
            int ref = xml.getAttributeResourceValue(ANDROID, "key", 0);
            String key = ref != 0 ? res.getString(ref) : xml.getAttributeValue(ANDROID, "key");
            // Depth 1 is the root, which is skipped, while nested screens such as pref_connect are
            // kept. The tag name is the bare class for framework preferences and the full name for
            // custom ones. A key seen twice keeps its last tag.
            if (xml.getDepth() > 1) kinds.put(key, xml.getName()); // every clickable preference has a key
        }
        String edit = "EditTextPreference";
        // Pairs of key and expected tag name. Several keys are expected both as a literal and
        // through their string resource, so both spellings must appear in the XML.
        Object[] expected = {
            res.getString(R.string.pref_orient), "ListPreference",
            "iconpref_mapapp", "rhen.taxiandroid.ngui.IconPreference",
            res.getString(R.string.pref_notSaveEkip), "CheckBoxPreference",
            res.getString(R.string.pref_autch_сlose), "Preference",
            "pref_connect", "PreferenceScreen", "pref_password_connect", edit,
            "pref_server1", edit, res.getString(R.string.pref_server1), edit,
            "pref_port1", edit, res.getString(R.string.pref_port1), edit,
            "pref_server2", edit, res.getString(R.string.pref_server2), edit,
            "pref_port2", edit, res.getString(R.string.pref_port2), edit,
            "pref_portupd", edit, res.getString(R.string.pref_portupd), edit,
            "pref_colCount", edit, res.getString(R.string.pref_colCount), edit,
            "pref_rowCount", edit, res.getString(R.string.pref_rowCount), edit,
        };
        // A missing key yields null and fails, with the key as the message.
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals((String) expected[i], expected[i + 1], kinds.get(expected[i]));
        }
        // Any keyed-less element below the root was stored under null.
        assertTrue("a preference without a key", !kinds.containsKey(null));
        // The entry at IconPreference_icon in the generated styleable array must be R.attr.icon.
        assertEquals(R.attr.icon, StyleAttrs.Styleable.IconPreference[StyleAttrs.Styleable.IconPreference_icon]);
    }
}
