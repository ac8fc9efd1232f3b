/*
 * Lets the user pick a vehicle and a driver from the session's lists, enter a pin code when the
 * chosen driver needs one, and then start authentication. Each spinner has a placeholder at
 * position 0, so spinner position p maps to list index p - 1. A list with exactly one entry is
 * shown as a plain label instead of a spinner. The OK handler checks the input on the UI thread,
 * then runs session.autoSession on a background thread and stores the chosen ids in
 * session.frmAuthTempData so the screen can restore them when it is shown again. A return code in
 * the launching intent decides which error the screen shows on start.
 */
package rhen.taxiandroid.ngui

import android.app.ProgressDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import rhen.taxiandroid.comm.ProtocolException
import rhen.taxiandroid.ngui.fort.R
import rhen.taxiandroid.packet.DriverInfo

class frmAuth : BaseActivity() {
    private lateinit var tvAutoName: TextView
    private lateinit var tvDriverName: TextView
    private lateinit var spAuto: Spinner
    private lateinit var spDriver: Spinner
    private lateinit var edPinCode: EditText
    private lateinit var tvPicodeError: TextView
    private lateinit var tvDriverNotChoose: TextView
    private lateinit var tvAutoNotChoose: TextView
    private lateinit var llPinCode: LinearLayout
    private var dialog: ProgressDialog? = null
    /**
     * Bound to the main looper so the background auth thread can post a message (what ==
     * HANDLER_WHAT, text in obj) that dismisses the progress dialog and shows a toast on the UI
     * thread.
     */
    internal var mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            when (message.what) {
                HANDLER_WHAT -> {
                    dialog?.dismiss()
                    Toast.makeText(this@frmAuth, message.obj.toString(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * With one vehicle, index 0 is used and the hidden spinner is ignored; otherwise spinner
     * position 2 maps to vehicles[1]. The pin is null unless the selected driver needs a password.
     * The caller must already have rejected the placeholder, because position 0 would give index
     * -1.
     */
    private val selectedTempData: FrmAuthTempData
        get() {
            var vehicleInfo = session.vehicles[0]
            if (session.vehicles.size > 1){
                vehicleInfo = session.vehicles[spAuto.selectedItemPosition - 1]
            }

            val driverInfo = selectedDriver
            var pincode: String? = null
            if (driverInfo.isNeedPassword) {
                pincode = edPinCode.text.toString()
            }

            return FrmAuthTempData(vehicleInfo.index, driverInfo.idx, pincode)
        }

    /**
     * Uses the same mapping as the vehicle choice: drivers[0] when there is only one driver,
     * otherwise the spinner position minus one for the placeholder.
     */
    private val selectedDriver: DriverInfo
        get() {
            var result = session.drivers[0]
            if (session.drivers.size > 1){
                result = session.drivers[spDriver.selectedItemPosition - 1]
            }
            return result
        }

    /**
     * While true, editing the pin and changing the driver selection leave the wrong-pin message
     * and the pin text in place. Set for return code 3 and cleared one second later in
     * restoreInstanceState.
     */
    private var showPincodeError = false

    /**
     * Holds the chosen vehicle index, driver idx and optional pin, and is kept in the session
     * between launches of this screen.
     */
    inner class FrmAuthTempData(val idVehicle: Int, val idDriver: Int, val pinCode: String?)

    /** Kept by Session (getAuthCallback / setAuthCallback) for the auth screen. */
    interface AuthCallback

    /**
     * Views must be bound before setAutoInfo and setDriverInfo fill them, and the adapters must be
     * set before restoreInstanceState selects positions in the spinners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.DayTheme)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        setContentView(R.layout.frmauth)
        tvAutoName = findViewById(R.id.tvAutoName)
        tvDriverName = findViewById(R.id.tvDriversName)
        tvPicodeError = findViewById(R.id.tvPicodeError)
        tvDriverNotChoose = findViewById(R.id.tvDriverNotChoose)
        tvAutoNotChoose = findViewById(R.id.tvAutoNotChoose)
        llPinCode = findViewById(R.id.llPinCode)
        spAuto = findViewById(R.id.spAuto)
        spDriver = findViewById(R.id.spDriver)
        edPinCode = findViewById(R.id.edPinCode)
        edPinCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Hides the pin error as soon as the user edits the pin, except during the grace
            // window after a wrong-pin return.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!showPincodeError) {
                    tvPicodeError.visibility = View.GONE
                }
            }

        })
        setAutoInfo()
        setDriverInfo()
        restoreInstanceState()
    }

    /**
     * Restores the previous selection, then reads the return code. Code 4 shows nothing. Code 3
     * refills the pin from the session, moves the cursor to the end, opens the keyboard and shows
     * the wrong-pin label. Any other code shows a toast, and there is none when
     * getMessageFromRetCode returns null, for example for the default 0 when the extra is missing.
     */
    private fun restoreInstanceState() {
        val tempData = session.frmAuthTempData
        if (tempData != null){
            restorePrefstate(tempData)
        }

        val bundle = intent.extras
        if (bundle != null) {
            val retcode = bundle.getInt(EXT_RETCODE, 0)
            if (retcode != 4) {
                if (retcode == 3) {
                    showPincodeError = true
                    edPinCode.setText(session.frmAuthTempData.pinCode)
                    edPinCode.setSelection(edPinCode.text.length)
                    showKeyboard()
                    tvPicodeError.visibility = View.VISIBLE
                    tvPicodeError.text = RETCODE_WRONG_PINCODE_MSG
                } else {
                    val sMessage = getMessageFromRetCode(retcode)
                    sMessage?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }

                }
            }
        }

        // Keeps showPincodeError true for one second so spinner selection callbacks fired by the
        // restored selections do not clear the restored pin or hide the error.
        edPinCode.postDelayed(object : Runnable {
            override fun run() {
                showPincodeError = false
            }
        }, 1000)// Задержка, в течении которой не будет сбрасываться сообщение о неправильно введеннной пинкод
    }

    /**
     * Matches the stored ids against the session lists and selects index + 1 to skip the
     * placeholder. If no entry matches, the spinner keeps its current position. The pin text is
     * set only when a pin was stored.
     */
    private fun restorePrefstate(frmAuthTempData: FrmAuthTempData) {
        for (info in session.vehicles) {
            if (info.index == frmAuthTempData.idVehicle) {
                spAuto.setSelection(session.vehicles.indexOf(info) + 1)
            }
        }

        for (info in session.drivers) {
            if (info.idx == frmAuthTempData.idDriver) {
                spDriver.setSelection(session.drivers.indexOf(info) + 1)
            }
        }

        if (frmAuthTempData.pinCode != null){
            edPinCode.setText(frmAuthTempData.pinCode)
        }
    }

    /**
     * With exactly one vehicle a label is shown; otherwise the spinner is shown. Selecting any
     * spinner item, the placeholder included, hides the "not chosen" warning.
     */
    private fun setAutoInfo() {
        if (session.vehicles.size == 1) {
            spAuto.visibility = View.GONE
            tvAutoName.visibility = View.VISIBLE
            tvAutoName.text = session.vehicles[0].name
        } else {
            tvAutoName.visibility = View.GONE
            spAuto.visibility = View.VISIBLE
            spAuto.adapter = autoAdapter
            spAuto.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    tvAutoNotChoose.visibility = View.GONE
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        }
    }

    /**
     * Builds a new adapter on every read. It puts the placeholder first and then the names in
     * session order, which is what makes the p - 1 mapping hold. For example, vehicles [A, B] give
     * ["--Выберите--", A, B].
     */
    private val autoAdapter: ArrayAdapter<String>
        get() {
            val adapter: ArrayAdapter<String>
            val strings = ArrayList<String>()
            strings.add("--Выберите--")
            if (session.vehicles != null) {
                if (session.vehicles.size > 0) {
                    for (info in session.vehicles) {
                        strings.add(info.name)
                    }
                }
            }

            adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, strings)
            adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
            return adapter
        }

    /**
     * With a single driver the pin row is shown only if that driver needs a password. INVISIBLE
     * keeps the row's layout space, unlike GONE.
     */
    private fun setDriverInfo() {
        if (session.drivers.size == 1) {
            spDriver.visibility = View.GONE
            tvDriverName.visibility = View.VISIBLE
            val driverInfo = session.drivers[0]
            tvDriverName.text = driverInfo.name
            llPinCode.visibility = if (driverInfo.isNeedPassword) View.VISIBLE else View.INVISIBLE
        } else {
            tvDriverName.visibility = View.GONE
            spDriver.visibility = View.VISIBLE
            spDriver.adapter = driverAdapter
            spDriver.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    tvDriverNotChoose.visibility = View.GONE
                    // The placeholder at position 0 hides the pin row and the keyboard, just like
                    // choosing a driver with no password.
                    if (position != 0) {
                        val info = session.drivers[position - 1]

                        if (info.isNeedPassword) {
                            llPinCode.visibility = View.VISIBLE
                            showKeyboard()
                        } else {
                            llPinCode.visibility = View.INVISIBLE
                            closeKeyboard()
                        }
                    } else {
                        llPinCode.visibility = View.INVISIBLE
                        closeKeyboard()
                    }

                    // Any driver change clears the pin, except during the grace window, so a
                    // restored wrong pin stays visible.
                    if (!showPincodeError) {
                        edPinCode.setText("")
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        }
    }

    /**
     * Same layout as autoAdapter: placeholder first, then driver names in session order, so
     * spinner position p maps to drivers[p - 1].
     */
    private val driverAdapter: ArrayAdapter<String>
        get() {
            val adapter: ArrayAdapter<String>
            val strings = ArrayList<String>()
            strings.add("--Выберите--")
            if (session.drivers != null) {
                if (session.drivers.size > 0) {
                    for (info in session.drivers) {
                        strings.add(info.name)
                    }
                }
            }

            adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, strings)
            adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)
            return adapter
        }

    /**
     * Checks run in this order: vehicle placeholder, driver placeholder, then an empty pin for a
     * driver that needs one. The first check that fails shows its label and returns before any
     * network work starts.
     */
    fun onbtnClickOk(view: View) {
        if (session != null) {
            if (session.vehicles.size > 1){
                if (spAuto.selectedItemPosition == 0) {
                    tvAutoNotChoose.visibility = View.VISIBLE
                    return
                }
            }

            if (session.drivers.size > 1){
                if (spDriver.selectedItemPosition == 0) {
                    tvDriverNotChoose.visibility = View.VISIBLE
                    return
                }
            }

            val driverInfo = selectedDriver

            if (driverInfo.isNeedPassword) {
                if (TextUtils.isEmpty(edPinCode.text.toString())) {
                    tvPicodeError.visibility = View.VISIBLE
                    tvPicodeError.text = "Необходимо ввести пин-код!"
                    return
                }
            }

            showDialog()

            // On success the activity finishes from this thread and onDestroy dismisses the
            // dialog. On ProtocolException the handler dismisses the dialog and shows a
            // connection-error toast.
            Thread(Runnable {
                try {
                    val data = selectedTempData
                    // Stored before connecting so that if this screen is opened again with a
                    // return code, restoreInstanceState can select the same vehicle, driver and
                    // pin.
                    session.frmAuthTempData = data
                    session.autoSession(settings.callSign,
                            settings.password,
                            data.idVehicle,
                            data.idDriver,
                            data.pinCode)
                    finish()
                } catch (e: ProtocolException) {
                    e.printStackTrace()
                    mHandler.obtainMessage(HANDLER_WHAT, "Ошибка подключения!").sendToTarget()
                }
            }).start()
        }
    }

    /**
     * Created once and reused on later taps. It cannot be cancelled, so the user cannot dismiss it
     * while the auth thread is running.
     */
    private fun showDialog() {
        if (dialog == null) {
            dialog = ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT)
            dialog!!.setMessage("Подключение...")
            dialog!!.isIndeterminate = true
            dialog!!.setCancelable(false)
        }

        dialog!!.show()
    }

    /**
     * Dismisses a dialog that is still showing so it does not outlive the activity, including
     * after a successful finish from the worker thread.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    /**
     * Closes the screen and disconnects the session, passing false.
     */
    fun onbtnClickCancel(view: View) {
        finish()
        session.disconnect(false)
    }

    private fun showKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(edPinCode, 0)
    }

    private fun closeKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(edPinCode.windowToken, 0)
    }

    /**
     * Consumes the back key, so the screen can be left only through Cancel or a successful
     * authentication.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK)//перехватываем нажатие кнопки назад
            true
        else
            super.onKeyDown(keyCode, event)
    }

    companion object {

        /**
         * Intent extra key for the server return code read in restoreInstanceState.
         */
        val EXT_RETCODE = "retcode"
        private val RETCODE_WRONG_POZ_PSW_MSG = "Неверный позывной или пароль!"
        private val RETCODE_WRONG_PINCODE_MSG = "Неверный пин-код водителя!"
        private val RETCODE_NEED_AUTH_MSG = "Необходимо выбрать водителя или автомобиль!"
        private val RETCODE_OTHER_ERR_MSG = "Ошибка связи!"

        /**
         * Maps codes 2 to 5 to user messages and returns null for any other code, such as 0 or 1.
         */
        fun getMessageFromRetCode(retCode: Int): String? {
            var result: String? = null

            when (retCode) {
                2 -> result = RETCODE_WRONG_POZ_PSW_MSG
                3 -> result = RETCODE_WRONG_PINCODE_MSG
                4 -> result = RETCODE_NEED_AUTH_MSG
                5 -> result = RETCODE_OTHER_ERR_MSG
            }

            return result
        }

        /**
         * Message code that mHandler reacts to; any other what value is ignored.
         */
        private val HANDLER_WHAT = 1
    }
}
