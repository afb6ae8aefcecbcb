/*
 * Shows a long toast with a custom layout, keeping at most one on screen: each call cancels the
 * previous toast before showing the new one. Empty or null text is ignored, and any error is
 * swallowed.
 */
package com.elrotro.mgarden.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elrotro.bk.R;
import com.elrotro.mgarden.MGardenApplication;

public class Toaster {
	/**
	 * The most recent toast, kept so the next call can cancel it.
	 */
	static Toast toast;

	public static void showToast(CharSequence cs) {
		try {
			if (!TextUtils.isEmpty(cs)) {
				if (toast != null) {
					toast.cancel();
				}
				toast = new Toast(MGardenApplication.instance);
				View toastView = View.inflate(MGardenApplication.instance, R.layout.layout_toast, null);
				TextView textView = toastView.findViewById(R.id.content);
				textView.setText(cs);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(toastView);
				toast.show();
			}
		} catch (Exception e) {
		}
	}

}
