/*
 * Shows fixed contact rows: five phone numbers, then text, an email link and a fax row. Tapping
 * one of the first five rows opens the dialer with that number. Tapping the email row opens a
 * chooser to send a plain-text mail.
 */
package by.cysavik.trueClient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class Contacts extends BaseListView {

	final String emailAddress = "info@company.example";

	public Contacts() {
		super();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bSetTitle(R.string.title_contacts);
		initCells();
		string2Cells("+375170000000", 1);
		string2Cells("+375170000001", 1);
		string2Cells("+375170000002", 1);
		string2Cells("+375290000003", 1);
		string2Cells("+375290000004", 1);
		string2Cells("Contacts Text Fisrt Part");
		string2Cells("Contacts Email Link");
		getLastCell().highlighted = true;
		string2Cells("Contacts Fax");
		cells2List();
	}

	/**
	 * ACTION_DIAL only prefills the number; if no dialer app exists, only the stack trace is
	 * printed.
	 */
	void dialNumber(String phoneNumber) {
	    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
	    try {
			startActivity(phoneIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void processList(int inCellsID) {
		// Indices 0 to 4 are the five number rows added first in onCreate; adding rows before them
		// changes these bounds.
		if ((inCellsID >= 0)&&(inCellsID <= 4)) {
			dialNumber(cells.get(inCellsID).title);
		}
		// The email row is matched by its title, not its index.
		if (cells.get(inCellsID).title.equals("Contacts Email Link")) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Тема (приложение андроид)");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "Сообщение");
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
	}
}
