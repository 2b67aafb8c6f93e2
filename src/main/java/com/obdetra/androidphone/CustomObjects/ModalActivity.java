package com.obdetra.androidphone.CustomObjects;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.obdetra.androidphone.R;

/**
 * Base of the modal screens: they slide up over the screen below and slide away when closed, with
 * the same animation pairs PasswordActivity uses.
 */
@SuppressLint("Registered")
public class ModalActivity extends ProtectedActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_out_up, R.anim.slide_in_up2);
	}
}
