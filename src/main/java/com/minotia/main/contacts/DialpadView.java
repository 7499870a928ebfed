/*
 * Implements an on-screen dial pad whose number buttons, hardware keys, delete button and text
 * field all edit one EditText of dial characters. Button presses arrive through onPressedChanged,
 * are mapped through the keys table to key codes, and are replayed into the EditText by pressKey.
 * Each text change is trimmed into the number field and sent out through NotifyManager. The dial
 * and PTT buttons place a call through CallController2, then hide the pad and reset the text. The
 * more button opens a dialog that sends the number to the contact editor. onFinishInflate must run
 * before any of this, since it looks up the views and registers every listener.
 */
package com.minotia.main.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minotia.R;
import com.minotia.common.CommonUtils;
import com.minotia.common.NotifyManager;
import com.minotia.main.call.CallController2;
import com.minotia.main.call.CallNumberHelper;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class DialpadView extends LinearLayout implements TextWatcher,
        View.OnClickListener, View.OnKeyListener, View.OnLongClickListener,
        NotifyManager.ReadyListener, DialpadImageButton.OnPressedListener {
    /**
     * Rows of button id, key code and digit. initKeys fills it, and the two lookups below scan it
     * in order and return the first match.
     */
    private ArrayList<DialpadKey> keys = new ArrayList<DialpadKey>();
    /**
     * Incremented on every press-down in onPressedChanged, including buttons that have no row in
     * keys.
     */
    private int pressCount;
    /**
     * Trimmed text of digitsEdit, refreshed by afterTextChanged and onReady and reset to "" after
     * a call is placed.
     */
    private String number = "";
    private EditText digitsEdit;
    private ImageButton deleteButton;
    private ImageButton dialButton;
    private ImageButton hideKeypadButton;
    private ImageButton pttKeypadButton;
    private ImageButton moreButton;
    private Context context;
    private class DialpadKey {
        public int buttonId;
        public int keyCode;
        public int digit;

        public DialpadKey(int id, int keyCode, int digit) {
            this.buttonId = id;
            this.keyCode = keyCode;
            this.digit = digit;
        }
    }

    /**
     * Linear scan returning -1 when no row matches; star yields 10 and pound yields 11.
     */
    private int digitForKeyCode(int keyCodeKey) {
        for (int i = 0; i < keys.size(); i++)
            if (keyCodeKey == keys.get(i).keyCode)
                return keys.get(i).digit;
        return -1;
    }

    /**
     * Returns -1 for ids not in keys, which onPressedChanged filters out with its keyCode > 0
     * test.
     */
    private int keyCodeForButton(int buttonId) {
        for (int i = 0; i < keys.size(); i++) {
            if (buttonId == keys.get(i).buttonId)
                return keys.get(i).keyCode;
        }
        return -1;
    }

    /**
     * Clears first so that a repeated call rebuilds the twelve rows instead of duplicating them.
     */
    private void initKeys() {
        keys.clear();
        DialpadKey dialpad1Key = new DialpadKey(R.id.Button_1, KeyEvent.KEYCODE_1, 1);
        keys.add(dialpad1Key);
        DialpadKey dialpad2Key = new DialpadKey(R.id.Button_2, KeyEvent.KEYCODE_2, 2);
        keys.add(dialpad2Key);
        DialpadKey dialpad3Key = new DialpadKey(R.id.Button_3, KeyEvent.KEYCODE_3, 3);
        keys.add(dialpad3Key);
        DialpadKey dialpad4Key = new DialpadKey(R.id.Button_4, KeyEvent.KEYCODE_4, 4);
        keys.add(dialpad4Key);
        DialpadKey dialpad5Key = new DialpadKey(R.id.Button_5, KeyEvent.KEYCODE_5, 5);
        keys.add(dialpad5Key);
        DialpadKey dialpad6Key = new DialpadKey(R.id.Button_6, KeyEvent.KEYCODE_6, 6);
        keys.add(dialpad6Key);
        DialpadKey dialpad7Key = new DialpadKey(R.id.Button_7, KeyEvent.KEYCODE_7, 7);
        keys.add(dialpad7Key);
        DialpadKey dialpad8Key = new DialpadKey(R.id.Button_8, KeyEvent.KEYCODE_8, 8);
        keys.add(dialpad8Key);
        DialpadKey dialpad9Key = new DialpadKey(R.id.Button_9, KeyEvent.KEYCODE_9, 9);
        keys.add(dialpad9Key);
        DialpadKey dialpad0Key = new DialpadKey(R.id.Button_0, KeyEvent.KEYCODE_0, 0);
        keys.add(dialpad0Key);
        DialpadKey dialpadPoundKey = new DialpadKey(R.id.Button_11, KeyEvent.KEYCODE_POUND, 11);
        keys.add(dialpadPoundKey);
        DialpadKey dialpadKey = new DialpadKey(R.id.Button_10, KeyEvent.KEYCODE_STAR, 10);
        keys.add(dialpadKey);
    }

    /**
     * Opens PersonEditOrAddActivity with flag_edit false, the id found for the number and the name
     * looked up for it; showMoreDialog calls it only when that id lookup did not return -1.
     */
    private void startAddContact(long id, String number) {
        Intent intent = new Intent();
        intent.setClass(context, PersonEditOrAddActivity.class);
        intent.putExtra("flag_edit", false);
        intent.putExtra("edit_number", number);
        intent.putExtra("edit_name", CommonUtils.getContactName(number, 2));
        intent.putExtra("flag_id", id);
        context.startActivity(intent);
    }

    private void startEditContact(String number) {
        // The whole string must be one or more ASCII digits, so "12*3" shows the phone-type toast
        // instead of opening the editor.
        boolean result = Pattern.compile("[0-9]+").matcher(number).matches();
        if (!result) {
            CommonUtils.showToast(context, R.string.person_num_type_phone);
        } else if (TextUtils.isEmpty(number)) {
            CommonUtils.showToast(context, R.string.person_num_is_empty);
        } else {
            Intent intent = new Intent();
            intent.setClass(context, PersonEditOrAddActivity.class);
            intent.putExtra("flag_edit", true);
            intent.putExtra("edit_number", number);
            context.startActivity(intent);
        }
    }

    /**
     * Sends the key code to the EditText as a synthetic ACTION_DOWN, so its DialerKeyListener
     * inserts or deletes at the cursor exactly as a hardware key would.
     */
    private void pressKey(int keyCode) {
        Log.d("DialpadView", "keyPressed keyCode =" + keyCode);
        int digit = digitForKeyCode(keyCode);

        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);

        // Input is capped at 32 characters, but DEL always passes. At length 32 a pressed "5" is
        // dropped, while delete still shortens the text.
        if (this.digitsEdit.length() < 32 || keyCode == KeyEvent.KEYCODE_DEL) {
            Log.d("tkw", "keyCode =" + keyCode);
            Log.d("tkw", "mDigits.onKeyDown");
            this.digitsEdit.onKeyDown(keyCode, event);
        }

        // Hide the cursor when it sits at the end of the digits
        int len = digitsEdit.length();
        // The cursor is hidden only when the selection is collapsed at the end. Tapping a
        // non-empty field shows it again in onClick.
        if (len == digitsEdit.getSelectionStart()
                && len == digitsEdit.getSelectionEnd()) {
            digitsEdit.setCursorVisible(false);
        }
    }

    /**
     * Empty text only shows a toast. Otherwise the call is placed with 3 as the second argument.
     * The pad is then hidden, the default number reloaded and the text cleared before notifyState
     * runs.
     */
    private void dialCall() {
        String phoneNumber = digitsEdit.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            Log.i("DialpadView", "phone number is null");
            CommonUtils.showToast(context, R.string.person_num_is_empty);
        } else {
            Log.d("DialpadView", "phoneNumber =" + phoneNumber);
            CallController2.getInstance().placeCall(phoneNumber, 3, 0);
            number = "";
            setVisibility(View.GONE);
            CallNumberHelper.getInstance().loadDefaultNumber();
            // Clearing the text fires afterTextChanged, which hides the more button and publishes
            // an empty number.
            digitsEdit.setText("");
            NotifyManager.getInstance().notifyState();
        }
    }

    /**
     * Same sequence as dialCall, except that 0 is passed as the second placeCall argument.
     */
    private void pttCall() {
        String phoneNumber = digitsEdit.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            Log.i("DialpadView", "phone number is null");
            CommonUtils.showToast(context, R.string.person_num_is_empty);
        } else {
            Log.d("DialpadView", "phoneNumber =" + phoneNumber);
            CallController2.getInstance().placeCall(phoneNumber, 0, 0);

            number = "";
            setVisibility(View.GONE);
            CallNumberHelper.getInstance().loadDefaultNumber();
            digitsEdit.setText("");
            NotifyManager.getInstance().notifyState();
        }
    }

    private void showMoreDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow();
        // The content view is set after show(), so it replaces the layout that show() installs in
        // the dialog window.
        window.setContentView(R.layout.dial_dialog_view);

        TextView editTextView = (TextView) window.findViewById(R.id.update);
        TextView newTextView = (TextView) window.findViewById(R.id.add);
        ViewGroup dialog_group = (ViewGroup)window.findViewById(R.id.dialog);
        View padding = window.findViewById(R.id.padding);

        // Captured as final for the click listeners below; it shadows the field of the same name.
        final String number = digitsEdit.getText().toString();

        final long id = CommonUtils.getNumberId(number, 2);

        // When the lookup returns -1, only the add view is shown and its click runs
        // startEditContact. Otherwise only the update view is shown and its click runs
        // startAddContact with the found id.
        if (id == -1L) {
            dialog_group.setBackgroundResource(R.drawable.pop_bottom_quit_l_s);
            editTextView.setVisibility(GONE);
            newTextView.setVisibility(VISIBLE);
            padding.setVisibility(GONE);
        }
        else {
            dialog_group.setBackgroundResource(R.drawable.pop_bottom_quit_l_s);
            editTextView.setVisibility(VISIBLE);
            newTextView.setVisibility(GONE);
            padding.setVisibility(GONE);
        }

        newTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startEditContact(number);
            }
        });

        editTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startAddContact(id,number);
            }
        });
    }

    /**
     * Each id in keys must exist in the inflated layout as a DialpadImageButton, or the cast or
     * the listener call fails; keys must already be filled.
     */
    private void setupKeyPad(View dialPadView) {
        for (int i = 0; i < keys.size(); i++)
            ((DialpadImageButton) dialPadView.findViewById(keys.get(i).buttonId)).setOnPressedListener(this);
    }

    /**
     * Inflating with attachToRoot true makes the keypad views children of this layout, so
     * onFinishInflate can find them with findViewById.
     */
    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dialpad_keypad, this, true);
    }

    /**
     * Shows the pad and republishes the current trimmed text, so listeners receive the number even
     * though it has not changed.
     */
    @Override
    public void onReady() {
        Log.d("DialpadView","onShow Button Click ");
        setVisibility(View.VISIBLE);
        number = digitsEdit.getText().toString().trim();
        NotifyManager.getInstance().notifyNumberChanged(number, 0);
        return;
    }

    @Override
    public void onPressedChanged(View v, boolean pressed) {
        Log.d("DialpadView","onPressed(). view: " + v + ", pressed: " + pressed);
        if (pressed) {
            int keyCode = keyCodeForButton(v.getId());
            // The number buttons map to positive key codes, so this skips only ids absent from
            // keys (-1).
            if (keyCode > 0) {
                pressKey(keyCode);
            }
            ++pressCount;
        }
    }

    /**
     * Looks up and wires every child view. DialerKeyListener limits typed input to dial
     * characters.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        deleteButton = (ImageButton) findViewById(R.id.delete_Button);
        moreButton = (ImageButton) findViewById(R.id.more_Button);
        pttKeypadButton = (ImageButton) findViewById(R.id.ptt_keypad_image);
        deleteButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        pttKeypadButton.setOnClickListener(this);
        deleteButton.setOnLongClickListener(this);

        dialButton = (ImageButton) findViewById(R.id.dial_image);
        dialButton.setOnClickListener(this);

        hideKeypadButton = (ImageButton) findViewById(R.id.hide_keypad_image);
        hideKeypadButton.setOnClickListener(this);

        digitsEdit = (EditText) findViewById(R.id.digits);
        digitsEdit.setKeyListener(DialerKeyListener.getInstance());
        digitsEdit.setOnClickListener(this);
        digitsEdit.setOnKeyListener(this);
        digitsEdit.setOnLongClickListener(this);
        digitsEdit.addTextChangedListener(this);
        digitsEdit.setCursorVisible(true);
        // Must precede setupKeyPad, which walks keys; with an empty list no button would get a
        // press listener.
        initKeys();
        setupKeyPad(this);
        // Paired with removeReadyListener in onDetachedFromWindow.
        NotifyManager.getInstance().addReadyListener(this);
        digitsEdit.requestFocus();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the text fires afterTextChanged, which publishes an empty number before the
        // ready listener is removed.
        Log.d("DialpadView","onDetachedFromWindow clear text"+ digitsEdit);
        if (digitsEdit != null) {
            digitsEdit.setText("");
        }
        NotifyManager.getInstance().removeReadyListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_Button:
                Log.e("DialpadView", "onClick: R.id.delButton");
                pressKey(KeyEvent.KEYCODE_DEL);
                break;
            case R.id.digits:
                // The cursor is restored only when there is text to place it in.
                if (digitsEdit.length() != 0) {
                    digitsEdit.setCursorVisible(true);
                }
                break;
            case R.id.dial_image:

                dialCall();

                break;
            case R.id.more_Button:
                showMoreDialog();
                break;
            case R.id.ptt_keypad_image:
                pttCall();
                break;
            case R.id.hide_keypad_image:
                hideDialpad();
                break;
            default:
                break;
        }
    }

    /**
     * Performs the same teardown as a placed call but leaves the typed digits in place.
     */
    public void hideDialpad() {
        setVisibility(View.GONE);
        CallNumberHelper.getInstance().loadDefaultNumber();
        NotifyManager.getInstance().notifyState();
    }
    
    /**
     * Returning true consumes the event, so the target view's own key handling does not run.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        switch (v.getId()) {
            case R.id.delete_Button:
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    result = true;
                    Log.d("DialpadView", "R.id.dialpad_deleteButton: KeyEvent.ACTION_DOWN");
                    pressKey(KeyEvent.KEYCODE_DEL);
                } else if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d("DialpadView", "R.id.dialpad_deleteButton: KeyEvent.ACTION_UP");
                }
                break;
            case R.id.digits:
                // Enter on the digits field is consumed with no action.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    result = true;
                } else if (keyCode == KeyEvent.KEYCODE_DEL
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // DEL is routed through pressKey and consumed, so the deletion happens once
                    // and the cursor-at-end rule is applied.
                    pressKey(KeyEvent.KEYCODE_DEL);
                    result = true;
                }
                break;
            default:
                break;
        }

        // A CALL key release dials only when neither branch above consumed the event.
        if (!result && keyCode == KeyEvent.KEYCODE_CALL && event.getAction() == KeyEvent.ACTION_UP) {
            Log.d("DialpadView", "KeyEvent.KEYCODE_CALL: UP");
            dialCall();
            result = true;
        }
        return result;
    }

    /**
     * A long press on delete clears all the digits and consumes the event. On the digits field it
     * shows the cursor and returns false, so the EditText's own long-click handling still runs.
     */
    @Override
    public boolean onLongClick(View v) {
        final Editable digits = digitsEdit.getText();
        boolean result = true;
        switch (v.getId()) {
            case R.id.delete_Button:
                digits.clear();
                break;
            case R.id.digits:
                digitsEdit.setCursorVisible(true);
                result = false;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Log.d("DialpadView","onSaveInstanceSate");
        return super.onSaveInstanceState();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming makes whitespace-only text count as empty, which hides the more button. Every
        // change, including clearing, is published with notifyNumberChanged.
        number = digitsEdit.getText().toString().trim();
        Log.d("DialpadView","afterTextChanged : num = "+number);
        if("".equals(number)) {
            moreButton.setVisibility(View.GONE);
        } else { 
            moreButton.setVisibility(View.VISIBLE);
        }       
        NotifyManager.getInstance().notifyNumberChanged(number, 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
