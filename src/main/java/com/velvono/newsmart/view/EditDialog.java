/*
 * Prompts for a name, filled in with a default, and keeps the confirmed value for getName. The
 * check button trims the input and refuses it if it is empty or longer than 29 bytes. Otherwise it
 * stores the input and closes the dialog.
 */
package com.velvono.newsmart.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.velvono.newsmart.R;
import com.velvono.newsmart.utils.Logcat;

public class EditDialog extends Dialog {

    /**
     * Holds the default, or empty for null, until a valid entry replaces it; closing without
     * confirming leaves it unchanged.
     */
    private String name = "";
    private Context context = null;

    public EditDialog(Context context, String defaultName) {
        super(context, R.style.DialogStyle);
        if (defaultName != null) name = defaultName;
        this.context = context;
        showDialog();
    }
    public String getName() { return name; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit);
        final EditText edit = findViewById(R.id.edit);
        edit.setText(name);
        View check = findViewById(R.id.check);
        check.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String n = edit.getText().toString().trim();
                // Length is counted in bytes of the platform charset, which is UTF-8 on Android. A
                // 10-character Chinese name at 3 bytes each gives 30 and is refused, while 29
                // ASCII letters pass.
                int len = n.getBytes().length;
                Logcat.e("EditDialog n=" + n + " len=" + n.length() + " bytes=" + len);
                if (n.isEmpty()) {
                    HintDialog.showToast(context, R.string.name_error, null);
                    return;
                }
                if (len > 29) {
                    HintDialog.showToast(context, R.string.length_error, null);
                    return;
                }
                name = n;
                closeDialog();
            }
        });
        // Initial focus goes to the check button, not to the text field.
        check.requestFocus();
    }
    private void showDialog() {
        if (!isShowing()) show();
    }

    private void closeDialog() {
        if (isShowing()) cancel();
    }
}
