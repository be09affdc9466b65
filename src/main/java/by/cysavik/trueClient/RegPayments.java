/*
 * Registers a payment against the contract of the selected center through four chained SOAP
 * requests. The state field chooses the request in onThread and the handler in afterThread.
 * Opening the screen runs getPhones, and loadPhones then chains getISOName, which sets the
 * currency in the sum hint. Register validates the inputs and runs checkPay; when no matching
 * payment exists, checkPayment chains reqAddPay, and on status "0" the confirmation screen opens.
 * Before every request, beforeThread reloads center, number and subNumber from the selected
 * center, and the static fields carry values between the steps.
 */
package by.cysavik.trueClient;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

public class RegPayments extends BaseListView {

	/**
	 * Each state names both the request onThread sends and the handler afterThread calls for its
	 * reply.
	 */
	enum RegStates {
		getPhones,
		getISOName,
		checkPay,
		reqAddPay
	}

	/**
	 * Starts as a single empty string so the phone selector has an item before loadPhones replaces
	 * it.
	 */
	public static String[] phones;

	public static String phone;
	public static int phoneId;
	public static String ISOName;
	public static String document;
	public static String summ;
	public static int centerId;
	public static String center;
	public static String number;
	public static String subNumber;

	CellItem phoneCell;
	RegStates state;

	Intent confirmIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bSetTitle(R.string.title_register_payments);
		initCells();

		// Cells are read by position elsewhere: 0 center, 2 document number, 3 sum, 4 phone
		// selector. Reordering or inserting cells breaks those lookups.
		string2Cells(centerArray[0], centerArray, "Centers");

		string2Cells("Дата документа: " + currDate, 1, true);

		string2Cells("Введите номер платежа", 2); //document
		getLastCell().clickable = true;

		string2Cells("Введите сумму", 2); //summ
		getLastCell().checkable = true;

		phones = new String[]{""};
		string2Cells("", phones, "Phoneses");

		fillDown();

		string2Cells("Register", 1, false);

		cells2List();

		// The phone cell is taken from the adapter after cells2List, at the same position 4.
		phoneCell = adapter.items.get(4);

		state = RegStates.getPhones;
		execThread();

		confirmIntent = new Intent(this, ConfPayments.class);
	}

	@Override
	public void onThread(Void... params) {
		soapResolver = new SOAPResolver();

		switch (state) {
			case getPhones:
				pendingText = soapResolver.fetchContractMobilePhones(center, number);
				break;
			case getISOName:
				pendingText = soapResolver.fetchContractInfo(center, number, subNumber);
				break;
			case checkPay:
				pendingText = soapResolver.fetchContractPayments(center, number, subNumber, currStart, currEnd);
				break;
			case reqAddPay:
				pendingText = soapResolver.addPayment(phone, "", center, number, subNumber, document, currDate, summ, ISOName);
				break;
		}
	}

	@SuppressWarnings("IfCanBeSwitch")
	@Override
	public void processList(int pos) {
		// A center change only refreshes the currency name; the phone list is not reloaded.
		if (cells.get(pos).group == "Centers" && cells.get(pos).type != 4)	{
			state = RegStates.getISOName;
			execThread();
		}
		if (cells.get(pos).group == "Phoneses" && cells.get(pos).type != 4)	{
			// phoneId keeps the picked index so loadPhones can reselect it after a reload.
			phone = phones[cells.get(pos).parent.FineID()];
			phoneId = cells.get(pos).parent.FineID();
		}
		// Register accepts only a document that parses as an integer and a sum that parses as a
		// double. For example, "12a" is rejected and "10.5" is accepted. checkPay then loads the
		// current period's payments to look for a duplicate.
		switch (cells.get(pos).title) {
			case "Register":
				document = cells.get(2).input.getText().toString();
				summ = cells.get(3).input.getText().toString();
				try {
					Integer.parseInt(document);
					Double.parseDouble(summ);
				} catch (Exception e) {
					showMessageDialog("Проверьте корректность введенных данных.", Toast.LENGTH_LONG, false);
					return;
				}
				state = RegStates.checkPay;
				execThread();
				break;
		}
		// After any click, every cell's views are emptied and its layout dropped, so the adapter
		// rebuilds each cell on notifyDataSetChanged.
		for (CellItem item: cells) {
			if (item.layout != null) {
				item.layout.removeAllViews();
			}
			item.layout = null;
		}

		adapter.notifyDataSetChanged();
		findViewById(R.id.backLayout).invalidate();
	}

	/**
	 * A payment counts as already present only when its number, its date (compared with currDate)
	 * and its sum all equal the entered text exactly. A null list shows an error and sends
	 * nothing.
	 */
	void checkPayment()
	{
		boolean ok = true;

		if (soapResolver.responseHashRaw != null) {
			for (int i = 0; i < soapResolver.responseHashRaw.size(); i++) {
				if (soapResolver.responseHashRaw.get(i).get("PaymentNumber").equals(document) &&
					soapResolver.responseHashRaw.get(i).get("PaymentInDate").equals(currDate) &&
					soapResolver.responseHashRaw.get(i).get("PaymentSumma").equals(summ)) {
					ok = false;
					break;
				}
			}
		}
		else {
			showMessageDialog("Не удалось получить информацию по платежам(ERC: 0x8FFD).", Toast.LENGTH_LONG, false);
			return;
		}

		if (ok) {
			state = RegStates.reqAddPay;
			execThread();
		} else {
			showMessageDialog("Платеж уже есть в базе!", Toast.LENGTH_LONG, false);
		}
	}

	/**
	 * The old phone views are cleared before the reply is read. Two passes keep only phones whose
	 * MobilePhoneFlags value has bit 0x2000 set: the first pass counts them to size the array, and
	 * the second fills it. For example, flags 8195 pass and flags 4096 do not.
	 */
	void loadPhones()
	{
		hideList(phoneCell.baseId);
		phoneCell.layout.removeAllViews();
		phoneCell.layout = null;

		if (soapResolver.responseHash != null && soapResolver.responseHash.size() > 0) {
			int total = 0;

			for (int i = 0;i < soapResolver.responseHash.size(); i++) {
				if ((Integer.parseInt(soapResolver.responseHash.get(i).get("MobilePhoneFlags")) & 0x2000) == 0x2000)	{
					total++;
				}
			}

			if (total > 0) {
				phones = new String[total];

				int j = 0;

				for (int i = 0;i < soapResolver.responseHash.size(); i++) {
					if ((Integer.parseInt(soapResolver.responseHash.get(i).get("MobilePhoneFlags")) & 0x2000) == 0x2000)	{
						phones[j] = soapResolver.responseHash.get(i).get("MobilePhoneNumber");
						j++;
					}
				}

				phone = phones[0];

				// An earlier choice is kept when its index still fits the new list, for example
				// phoneId 2 with three phones; otherwise the first phone stays.
				if ((phoneId >= 0) && (phoneId < phones.length)) { phone = phones[phoneId]; }

				// The selector's children are rebuilt from the new array and given fresh labels.
				phoneCell.initChildren(phone, phones, "Phoneses");
				phoneCell.label = new TextView(this);

				for (int i = 0; i < phoneCell.children.size(); i++) {
					phoneCell.children.get(i).label = new TextView(this);
				}
			} else {
				// With no permitted phone, the return skips the currency request. An empty reply
				// only shows a message and still goes on to request the currency.
				showMessageDialog("Не удалось получить список телефонов. Возможно у вас нет разрешение на данную операцию(ERC: 0x8F11).", Toast.LENGTH_LONG, true);
				return;
			}
		}
		else {
			showMessageDialog("Не удалось получить список телефонов(ERC: 0x8FFF).", Toast.LENGTH_LONG, false);
		}

		state = RegStates.getISOName;
		execThread();
	}

	void loadIsoName()
	{
		if (soapResolver.responseHashRaw != null) {
			// The currency is taken from the first row of the contract info.
			ISOName = soapResolver.responseHashRaw.get(0).get("ContractCurrencyISOName");
			// The adapter sets the hint from the title whenever it rebuilds the cell.
			cells.get(3).title = "Введите сумму(" + ISOName + ")";
		}
		else {
			showMessageDialog("Не удалось получить информацию по договору(ERC: 0x8FFE).", Toast.LENGTH_LONG, false);
		}
	}

	void submitPayment()
	{
		if (soapResolver.responseHash != null) {
			// The confirmation screen opens only when status is "0"; any other shows the reply's text.
			if (soapResolver.status.equals("0")) {
				startActivity(confirmIntent);
			} else {
				showMessageDialog(pendingText, Toast.LENGTH_LONG, false);
			}
		} else {
			showMessageDialog("Не удалось зарегистрировать платеж(ERC: 0x8FFC).", Toast.LENGTH_LONG, false);
		}
	}

	/**
	 * The selected center index is read again before every request, so each state uses the
	 * contract that is chosen now.
	 */
	@Override
	public void beforeThread() {
		enableProgress(true);

		centerId = cells.get(0).parent.FineID();
		center = responseHash.get(centerId).get("ContractCenter");
		number = responseHash.get(centerId).get("ContractNumber");
		subNumber = responseHash.get(centerId).get("ContractSubNumber");

		// A missing sub-number and "anyType{}" both become an empty string, as the requests expect
		// a non-null value.
		if (subNumber == null) { subNumber = ""; }
		if (subNumber.equals("anyType{}")) { subNumber = ""; }
	}

	@Override
	public void afterThread(Void... params) {
		enableProgress(false);

		// Each handler reads the reply that onThread stored for the same state; checkPayment and
		// loadPhones may start the next request.
		switch (state) {
			case getPhones:
				loadPhones();
				break;
			case getISOName:
				loadIsoName();
				break;
			case checkPay:
				checkPayment();
				break;
			case reqAddPay:
				submitPayment();
				break;
		}

		for (CellItem item: cells) {
			if (item.layout != null) {
				item.layout.removeAllViews();
			}
			item.layout = null;
		}

		adapter.notifyDataSetChanged();
	}
}
