/*
 * Confirms the payment prepared in RegPayments. It lists the center, date, document, sum and
 * phone, then an SMS code input and a Confirm button. Confirm with a code of at least 4 characters
 * runs addPayment in the background with the RegPayments fields. Status "0" reports success, and
 * any other status or a null response reports failure. Then the input and button are hidden.
 */
package by.cysavik.trueClient;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class ConfPayments extends BaseListView {

	String smsCode;
	CellItem inputCell;
	CellItem buttonCell;

	public ConfPayments() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bSetTitle(R.string.title_confirm_payments);
		initCells();
		string2Cells(centerArray[RegPayments.centerId],1,true);
		string2Cells("Дата документа: " + currDate,1,true);
		string2Cells("Номер платежа: "+RegPayments.document,1,true);
		string2Cells("Сумма(" + RegPayments.ISOName + "): " + RegPayments.summ,1,true);
		string2Cells("Телефон: " + RegPayments.phone,1,true);
		string2Cells("Введите CМС код",2);
		inputCell = getLastCell();
		string2Cells("Confirm",1,false);
		buttonCell = getLastCell();
		cells2List();
	}

	@Override
	public void processList(int inCellsID) {
		switch (cells.get(inCellsID).title) {
			case "Confirm":
				// Five info rows (indices 0 to 4) come before the input, so index 5 is inputCell;
				// adding rows above it shifts this index.
				smsCode = cells.get(5).input.getText().toString();
				// A code such as "123" is rejected and no request is sent.
				if (smsCode.length() < 4) {
					showMessageDialog("Проверьте правильность СМС кода.",Toast.LENGTH_LONG,false);
				}
				else {
					execThread();
				}

				break;
		}
	}

	@Override
	public void afterThread(Void... params) {
		enableProgress(false);
		if (soapResolver.responseHash != null) {
			if (soapResolver.status.equals("0")) {
				showMessageDialog("Платеж успешно зарегистрирован!", Toast.LENGTH_LONG, false);
			} else {
				showMessageDialog("Не верный СМС код. Попробуйте еще раз(ERC: 0xFFFF).", Toast.LENGTH_LONG, true);
			}
		}
		else {
			Log.d("ConfPayments", "afterThread ERR: " + soapResolver.responseDump);
			showMessageDialog("Что-то пошло не так, приносим свои извинения. Попробуйте еще раз(ERC: 0xFFFE).", Toast.LENGTH_LONG, true);
		}
		// The input and button are hidden whatever the outcome.
		inputCell.input.setVisibility(View.INVISIBLE);
		buttonCell.layout.setVisibility(View.INVISIBLE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void beforeThread() {
		enableProgress(true);
	}

	@Override
	public void onThread(Void... params) {
		soapResolver = new SOAPResolver();
		pendingText = soapResolver.addPayment(RegPayments.phone, smsCode, RegPayments.center, RegPayments.number, RegPayments.subNumber, RegPayments.document, currDate, RegPayments.summ, RegPayments.ISOName);
	}
}
