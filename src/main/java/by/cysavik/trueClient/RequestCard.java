/*
 * Looks up a card from a contract number and a card number, and can remember both inputs. Two
 * input cells are each followed by a switch cell that decides whether the value is saved under the
 * "Contract" or "Card" key. Get runs validateInput, then beforeThread saves the inputs and
 * onThread sends fetchCardInfo. On status "OK", afterThread keeps the reply in cardResult, saves
 * it as JSON and opens SingleCard; otherwise it shows the reply text in the message cell.
 */
package by.cysavik.trueClient;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCard extends BaseListView {

	/**
	 * Filled from the inputs before each request, and read by onThread.
	 */
	public static String ContractNumber;
	public static String CardNumber;
	/**
	 * Holds the last successful reply, apart from soapResolver, which each onThread call replaces.
	 */
	public static SOAPResolver cardResult;

	CellItem messageCell;
	Intent cardIntent;

	/**
	 * getStr and saveStr keys; an empty saved string means nothing is remembered.
	 */
	final String contractKey = "Contract";
	final String cardKey = "Card";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bSetTitle(R.string.title_requestCard);
		initCells();

		// Cell positions are fixed: 0 contract input, 1 its save switch, 2 card input, 3 its save
		// switch, 4 message. getEdits, saveEdits and validateInput read these indices.
		string2Cells("Enter your Contract", 2);
		getLastCell().clickable = true;

		string2Cells("Save Contract", 3);

		string2Cells("Enter your Card", 2);
		getLastCell().clickable = true;

		string2Cells("Save Card", 3);

		string2Cells("");
		messageCell = cells.get(cells.size() - 1);
		messageCell.hidden = true;

		fillDown();

		string2Cells("Get", 1);

		cells2List();

		getEdits();

		cardIntent = new Intent(this, SingleCard.class);
	}

	@Override
	public void onThread(Void... params) {
		soapResolver = new SOAPResolver();
		pendingText = soapResolver.fetchCardInfo(ContractNumber, CardNumber);
	}

	@SuppressWarnings("IfCanBeSwitch")
	@Override
	public void processList(int pos) {
		switch (cells.get(pos).title) {
		case "Get":
			if (validateInput()) {
				execThread();
			}
			break;
		}
	}

	/**
	 * The contract is checked first, so with both fields empty only the contract message appears.
	 */
	boolean validateInput() {
		ContractNumber = cells.get(0).input.getText().toString();
		CardNumber = cells.get(2).input.getText().toString();

		if (ContractNumber == null || ContractNumber.isEmpty()) {
			showMessageDialog("Введите номер договора.", Toast.LENGTH_LONG, false);
			return false;
		} else {
			if (CardNumber == null || CardNumber.isEmpty()) {
				showMessageDialog("Введите номер карты.", Toast.LENGTH_LONG, false);
				return false;
			} else {
				return true;
			}
		}
	}

	@Override
	public void beforeThread() {
		// The switches are saved before the request is sent, so the remembered values follow them
		// whether or not the lookup succeeds.
		saveEdits();
		enableProgress(true);

		ContractNumber = cells.get(0).input.getText().toString();
		CardNumber = cells.get(2).input.getText().toString();
	}

	@Override
	public void afterThread(Void... params) {
		enableProgress(false);

		if (soapResolver.status.equals("OK")) {
			cardResult = new SOAPResolver(soapResolver);
			messageCell.title = "";
			messageCell.label.setText(RussianText.translate(messageCell.title));

			if (cardResult.responseHashRaw != null && ContractNumber != null && CardNumber != null) {
				// Each value is Gson-encoded before it is put into the JSON. A contract "123" is
				// stored as the JSON string "\"123\"", all under one combined key.
				JSONObject json = new JSONObject();
				try {
					Gson gson = new Gson();
					json.put("responseHashIR", gson.toJson(cardResult.responseHashRaw));
					json.put("ContractNumber", gson.toJson(ContractNumber));
					json.put("CardNumber", gson.toJson(CardNumber));
					saveStr("responseHashIR+ContractNumber+CardNumber", json.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			startActivity(cardIntent);
		} else {
			// On failure the reply text is shown through RussianText.translate.
			messageCell.title = pendingText;
			messageCell.label.setText(RussianText.translate(messageCell.title));
		}
		
	}

	/**
	 * A non-empty saved value fills its input and turns its switch on; an empty one turns the
	 * switch off.
	 */
	public void getEdits() {
		if (!"".equals(getStr(contractKey))) {
			cells.get(0).input.setText(getStr(contractKey));
			cells.get(1).switchView.setChecked(true);
		} else {
			cells.get(1).switchView.setChecked(false);
		}		
		
		if (!"".equals(getStr(cardKey))) {
			cells.get(2).input.setText(getStr(cardKey));
			cells.get(3).switchView.setChecked(true);
		} else {
			cells.get(3).switchView.setChecked(false);
		}
	}
	
	/**
	 * A switch that is off stores an empty string, which clears the remembered value for the next
	 * getEdits.
	 */
	public void saveEdits() {
		if (cells.get(1).switchView.isChecked()) {
			saveStr(contractKey, cells.get(0).input.getText().toString());
		} else {
			saveStr(contractKey, "");
		}
		
		if (cells.get(3).switchView.isChecked()) {
			saveStr(cardKey, cells.get(2).input.getText().toString());
		} else {
			saveStr(cardKey, "");
		}
	}

}
