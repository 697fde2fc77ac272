/*
 * Bottom-anchored, non-cancelable dialog with a message, optional reject and agree buttons and an
 * optional auto-receive toggle. Setters store callbacks, the message and the toggle state, and
 * return the dialog for chaining. show then applies the message and shows only the controls that
 * have a callback, so these values set after show wait for the next show, while button texts apply
 * at once. Clicks go to listener objects constructed around this dialog, and the static handle
 * methods run the matching callback when one is set.
 */
package com.drasavik.flashshare.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavik.flashshare.R;
import com.drasavik.flashshare.view.widget.FButton;

public class FlashAlertDialog extends Dialog {
	private TextView titleView = null;
	private LinearLayout rejectLayout = null;
	private FButton rejectButton = null;
	private LinearLayout agreeLayout = null;
	private FButton agreeButton = null;
	private Button autoRecvButton = null;

	/**
	 * A null callback hides its control in show and makes its handler skip the call.
	 */
	ActionCallback rejectCallback = null;
	ActionCallback agreeCallback = null;
	ToggleCallback autoRecvCallback = null;
	private String message = null;
	private boolean autoRecvSelected = false;

	public FlashAlertDialog(Context context) {
		super(context, R.style.Dialog);
		setContentView(R.layout.flash_alert_dialog);
		titleView = (TextView) findViewById(R.id.tv_title_id);
		rejectLayout = (LinearLayout) findViewById(R.id.bt_reject_layout);

		rejectButton = (FButton) findViewById(R.id.bt_reject);
		rejectButton.setOnClickListener(new DialogCancelListener(this));
		agreeLayout = (LinearLayout) findViewById(R.id.bt_agree_layout);
		agreeButton = (FButton) findViewById(R.id.bt_agree);
		agreeButton.setOnClickListener(new DialogConfirmListener(this));
		autoRecvButton = (Button) findViewById(R.id.auto_recv);
		autoRecvButton.setOnClickListener(new DialogToggleListener(this));
	}

	/**
	 * Dismisses whether or not a callback is set; the callback runs first.
	 */
	static void handleReject(FlashAlertDialog dialog) {
		if (dialog.rejectCallback != null) {
			dialog.rejectCallback.onAction();
		}
		dialog.dismiss();
	}

	/**
	 * Unlike the button handlers, this leaves the dialog open.
	 */
	static void handleAutoRecv(FlashAlertDialog dialog, boolean selected) {
		if (dialog.autoRecvCallback != null) {
			dialog.autoRecvCallback.onToggle(selected);
		}
	}

	static void handleAgree(FlashAlertDialog dialog) {
		if (dialog.agreeCallback != null) {
			dialog.agreeCallback.onAction();
		}
		dialog.dismiss();
	}

	public final FlashAlertDialog setRejectCallback(ActionCallback callback) {
		this.rejectCallback = callback;

		return this;
	}
	
	public final FlashAlertDialog setAutoRecvCallback(ToggleCallback callback,boolean selected) {
		this.autoRecvCallback = callback;
		this.autoRecvSelected = selected;
		
		return this;
	}

	public final FlashAlertDialog setMessage(String message) {
		this.message = message;

		return this;
	}

	public final FlashAlertDialog setAgreeCallback(ActionCallback callback) {
		this.agreeCallback = callback;

		return this;
	}

	/**
	 * Null keeps the label from the layout.
	 */
	public final FlashAlertDialog setRejectText(String text) {
		if (text != null) {
			rejectButton.setText(text);
		}

		return this;
	}
	
	public final FlashAlertDialog setAutoRecvText(String text) {
		if (text != null) {
		    autoRecvButton.setText(text);
		}

		return this;
	}

	public final FlashAlertDialog setAgreeText(String text) {
		if (text != null) {
			agreeButton.setText(text);
		}

		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With both cancel paths off, back presses and outside touches do not close the dialog;
		// the reject and agree handlers or an explicit dismiss do.
		setCanceledOnTouchOutside(false);
		getWindow().setGravity(Gravity.BOTTOM);
		setCancelable(false);
		// Full width and content height, anchored at the bottom by the gravity above.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setWindowAnimations(R.style.dialogWindowAnim);
	}

	@Override
	public void show() {
		super.show();

		// Null leaves the title text from the layout.
		if (message != null) {
			titleView.setText(message);
		}

		rejectLayout.setVisibility(rejectCallback == null ? View.GONE
				: View.VISIBLE);
		agreeLayout.setVisibility(agreeCallback == null ? View.GONE
				: View.VISIBLE);
		autoRecvButton.setVisibility(autoRecvCallback == null ? View.GONE
				: View.VISIBLE);
		autoRecvButton.setSelected(autoRecvSelected);
	}

}
