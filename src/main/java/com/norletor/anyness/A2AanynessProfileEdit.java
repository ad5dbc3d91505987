/*
 * Edits one profile value and returns it to the caller. The launching intent supplies an integer
 * edit method, an optional title and the starting text. Save validates the trimmed text according
 * to the method and, when it passes, returns method and value as the result before closing. Up
 * closes without setting a result.
 */
package com.norletor.anyness;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.valsadex.softdatacable.R;
import com.valsadex.util.SdcUtils;
import com.norletor.apdatacable.CFCeditText;

public class A2AanynessProfileEdit extends ActionBarActivity {
	/**
	 * Selects the checks in saveValue: 2 requires a valid e-mail address, 1 rejects a colon, 4
	 * allows empty text, and any other value only needs non-empty text; it defaults to 0 when the
	 * extra is absent.
	 */
	private int editMethod;

	/**
	 * Checks run in order, and the first failure shakes the field and stops; for example, method 2
	 * with empty text only shakes, without the invalid-email toast.
	 */
	private void saveValue() {
		CFCeditText editTxt = (CFCeditText) this.findViewById(R.id.profile_editTxt);
		String value = editTxt.getText().toString().trim();
		if (TextUtils.isEmpty(value) && editMethod != 4) {
			SdcUtils.shakeView(A2AanynessProfileEdit.this, editTxt);
		} else if ((editMethod == 2) && !SdcUtils.isValidEmail(value)) {
			Toast.makeText(A2AanynessProfileEdit.this, R.string.invalidEmailTxt, Toast.LENGTH_SHORT).show();
			SdcUtils.shakeView(A2AanynessProfileEdit.this, editTxt);
		} else if ((editMethod == 1) && value.contains(":")) {
			Toast.makeText(A2AanynessProfileEdit.this, R.string.invalidNickNameTxt, Toast.LENGTH_SHORT).show();
			SdcUtils.shakeView(A2AanynessProfileEdit.this, editTxt);
		} else {
			Intent result_intent = new Intent();
			result_intent.putExtra("com.valsadex.softdatacable.method", editMethod);
			result_intent.putExtra("com.valsadex.softdatacable.value", value);
			// When this activity is embedded, the result has to be set on the parent.
			if (getParent() == null) {
				setResult(RESULT_OK, result_intent);
			} else {
				this.getParent().setResult(RESULT_OK, result_intent);
			}
			hideKeyboard();
			finish();
		}
	}

	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Only the focused view's window token can dismiss the soft keyboard; with no focused view
		// nothing happens.
		View view = this.getCurrentFocus();
		if (view != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.a2aanyness_profile_edit);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(this.getResources().getColor(R.color.appPrimaryColorDark));
		}
		Toolbar mToolbar = (Toolbar) this.findViewById(R.id.pedit_main_toolbar);
		this.setSupportActionBar(mToolbar);

		editMethod = this.getIntent().getIntExtra("com.valsadex.softdatacable.method", 0);
		String title = this.getIntent().getStringExtra("com.valsadex.softdatacable.title");
		// A supplied title is prefixed with the edit label; without one the generic profile title
		// is used.
		if (!TextUtils.isEmpty(title)) {
			title = getResources().getString(R.string.editTxt) + " " + title;
		} else {
			title = getResources().getString(R.string.profileTxt);
		}
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Edit Text
		CFCeditText editTxt = (CFCeditText) this.findViewById(R.id.profile_editTxt);
		editTxt.setText(this.getIntent().getStringExtra("com.valsadex.softdatacable.value"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 is matched in onOptionsItemSelected to run saveValue.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 1, getResources().getString(R.string.saveTxt)),
				MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 1:
			saveValue();
			break;
		case android.R.id.home:
			hideKeyboard();
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
