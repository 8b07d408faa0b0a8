package com.ixreno.chargie.activities.Control.Popups.Basic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ixreno.chargie.R;

public class TextInputDialog {

	private Context context;
	private TextInputCallback callback;

	public interface TextInputCallback {
		void onOk(String input);

		void onCancel();
	}

	public TextInputDialog(Context context, TextInputCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Returns null for null input, blank input, or input longer than 50 characters; the length
	 * check runs before trimming. Otherwise it removes non-alphanumeric characters from both ends,
	 * so "--abc!!" becomes "abc" and "!!", left empty, returns null.
	 */
	private String sanitizeInput(String input) {
		if (input == null || input.trim().isEmpty()) {
			return null;
		}
		if (input.length() > 50) {
			return null;
		}
		// Remove trailing and leading non-alphanumeric characters
		input = input.replaceAll("^[^a-zA-Z0-9]+", "")   // Remove leading non-alphanumeric
				.replaceAll("[^a-zA-Z0-9]+$", ""); // Remove trailing non-alphanumeric

		return input.isEmpty() ? null : input;
	}

	public void show(String title, String message) {


		final EditText input = new EditText(context);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
				.setMessage(message)
				.setView(input)
				.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String userInput = input.getText().toString();
						String sanitizedInput = sanitizeInput(userInput);
						// On invalid input a toast is shown, the dialog still closes, and no
						// callback runs.
						if (sanitizedInput != null) {
							if (callback != null) {
								callback.onOk(sanitizedInput);
							}
						} else {
							Toast.makeText(context, context.getString(R.string.invalid_input), Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// onCancel runs only from this button. Closing the dialog another way
						// calls neither callback.
						if (callback != null) {
							callback.onCancel();
						}
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
