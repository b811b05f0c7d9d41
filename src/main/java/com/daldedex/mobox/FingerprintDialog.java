/*
 * Sign-in dialog shown over MainActivity. FingerprintAuthHandler listens for a fingerprint between
 * onResume and onPause and reports back through this dialog's callbacks. Success calls startApp.
 * Failure or the cancel button finishes the activity. The secondary button falls back to password
 * entry, and it is shown only when a start password is set. The dialog cannot be dismissed by back
 * or outside touches, so it closes only through one of these paths.
 */
package com.daldedex.mobox;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 指纹识别事件的回调，用于处理结果
 */
public class FingerprintDialog extends DialogFragment implements FingerprintCallback {

    private MainActivity activity;

    private FingerprintAuthHandler fingerprintHelper;

    private void onSecondaryAction() {
        dismiss();
        // The dialog is dismissed before the password check starts, so the two do not overlap.
        activity.checkStartPassword();
    }

    @Override
    public void onSucceeded() {
        // startApp runs before the dismiss so the app continues even as the lock dialog goes away.
        activity.startApp();
        dismiss();
    }

    public void exitApp() {
        activity.finish();
    }

    @Override
    public void onFailed() {
        exitApp();
    }

    public FingerprintDialog() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a MainActivity; any other context throws ClassCastException here.
        activity = (MainActivity) context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes so the activity reference and handler survive
        // rotation.
        setRetainInstance(true);

        // The Material dialog theme exists only from Lollipop, hence the TargetApi marker on this
        // method.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.sign_in, getString(R.string.app_name)));

        View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);

        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> {
            dismiss();
            FingerprintDialog.this.exitApp();
        });

        Button secondDialogButton = view.findViewById(R.id.second_dialog_button);
        secondDialogButton.setOnClickListener(v -> onSecondaryAction());

        //判断是否设置密码，否则隐藏
        String startPassword = activity.getStartPassword();
        // Without a stored password, fingerprint is the only way in, so the fallback button is
        // hidden.
        if (startPassword == null || startPassword.isEmpty()) {
            secondDialogButton.setVisibility(View.GONE);
        }

        FingerprintManagerCompat fingerPrintManager = FingerprintManagerCompat.from(getActivity());

        ImageView icon = view.findViewById(R.id.fingerprint_icon);
        TextView status = view.findViewById(R.id.fingerprint_status);
        fingerprintHelper = new FingerprintAuthHandler(fingerPrintManager, icon, status, this);

        // Not cancelable: leaving requires success, the cancel button or the password fallback.
        setCancelable(false);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening stops while paused and restarts in onResume, so the sensor is held only while
        // the dialog is in front.
        fingerprintHelper.stopListening();
    }

    @Override
    public void onResume() {
        super.onResume();
        fingerprintHelper.startListening(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
