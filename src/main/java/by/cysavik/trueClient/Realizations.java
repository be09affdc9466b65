/*
 * Shows a contract's realisation rows and totals for a chosen center and period, and opens a map
 * for a row that carries coordinates. onCreate builds four cells in order: a center selector, a
 * month selector, a list cell for the rows and a label for the totals. It then starts the fetch.
 * beforeThread reads the contract fields for the selected center, onThread sends the request with
 * them, and afterThread fills the list and totals or retries. The retryCount field is shared by
 * all of these and is reset before every fetch the user starts.
 */
package by.cysavik.trueClient;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Locale;

public class Realizations extends BaseListView {

	CellItem dataCell;
	CellItem totalCell;
	String contractCenter;
	String contractNumber;
	String contractSubNumber;
	String startDate;
	String endDate;
	/**
	 * Set to maxRetries before each fetch the user starts, and counted down by afterThread on each
	 * reply that has no rows.
	 */
	static int retryCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Each of these guards returns before any cell is built, so only the dialog appears.
		if (centerArray == null) {
			showMessageDialog("Не верный список центров, необходима повторная авторизация(ERC: 0x0FFA).", Toast.LENGTH_LONG, true);
			return;
		}
		if (responseHash == null) {
			showMessageDialog("Не верный статус авторизации, необходима повторная авторизация(ERC: 0x0FFB).", Toast.LENGTH_LONG, true);
			return;
		}
		
		bSetTitle(R.string.title_realizaions);
		initCells();

		if (centerArray == null) {
			showMessageDialog("Не верный список центров, необходима повторная авторизация(ERC: 0x3F02).", Toast.LENGTH_LONG, true);
			return;
		}

		if (Login.loginResult == null) {
			showMessageDialog("Не верный статус авторизации, необходима повторная авторизация(ERC: 0x3F12).", Toast.LENGTH_LONG, true);
			return;
		}

		// The first entry of each array is the initial selection, which matches the current period
		// set below.
		string2Cells(centerArray[0], centerArray, "Centers");
		string2Cells( monthes[0], monthes, "Monthes");
		
		// The list cell starts with an empty map, so it shows no rows until afterThread puts
		// responseHashes on it.
		int listHeight = computeListHeight(0.4d);
		string2Cells0( new LinkedHashMap<Integer, LinkedHashMap<String, String>>());
		getLastCell().layoutMode = 1;
		dataCell = getLastCell();
		dataCell.setHeight(listHeight);

		string2Cells(""); //"Total" TextView
		totalCell = getLastCell();
		
		cells2List();

		// Month index 0 stands for the current period, so the first fetch uses currStart and
		// currEnd.
		startDate = currStart;
		endDate = currEnd;
		retryCount = maxRetries;
		execThread(); 
	}

	@SuppressWarnings("IfCanBeSwitch")
	@Override
	public void onThread(Void... params) {
		soapResolver = new SOAPResolver();
		// The contract fields read here are the ones beforeThread filled from the selected center.
		pendingText = soapResolver.fetchContractRealisation(contractCenter, contractNumber, contractSubNumber, startDate, endDate);
	}

	@SuppressWarnings("IfCanBeSwitch")
	@Override
	public void processList(int pos) {
		// Changing the center refetches with a full retry budget; cancel(false) asks the running
		// task to stop without interrupting it.
		if (cells.get(pos).group == "Centers" && cells.get(pos).type != 4)	{
			retryCount = maxRetries;
			threadTask.cancel(false);
			execThread();
		}
		if (cells.get(pos).group == "Monthes" && cells.get(pos).type != 4) {
			// Month index 0 selects the current period, and any other index selects the last
			// period.
			if (cells.get(pos).parent.FineID() == 0) {
				startDate = currStart;
				endDate = currEnd;
			} else {
				startDate = lastStart;
				endDate = lastEnd;
			}
			Log.d("Realization", "beginDate: " + startDate);
			Log.d("Realization", "endDate: " + endDate);
			retryCount = maxRetries;
			threadTask.cancel(false);
			execThread();
		}
	}

	@Override
	public void beforeThread() {
		enableProgress(true);
		
		// Cell 0 is the center selector, so its selected index is also the row index into
		// responseHash.
		int id = cells.get(0).parent.FineID();
		
		Log.d("Realization", "id: " + id);
		
		if (Login.loginResult == null) {
			showMessageDialog("Не верный статус авторизации, необходима повторная авторизация(ERC: 0x3F32).", Toast.LENGTH_LONG, true);
			return;
		}
		
		if(Login.loginResult.responseHash.get(id) == null) {
			showMessageDialog("Не верный статус авторизации, необходима повторная авторизация(ERC: 0x3F22).", Toast.LENGTH_LONG, true);
			return;
		}
		
		contractCenter = responseHash.get(id).get("ContractCenter");
		contractNumber = responseHash.get(id).get("ContractNumber");
		contractSubNumber = responseHash.get(id).get("ContractSubNumber");

		// A missing sub-number and the literal "anyType{}" both become an empty string, so the
		// request always gets a non-null value.
		if (contractSubNumber == null) {
			contractSubNumber = "";
		}
		if (contractSubNumber.equals("anyType{}")) {
			contractSubNumber = "";
		}
	}

	@Override
	public void afterThread(Void... params) {
		enableProgress(false);
		
		// Clearing the rows and total first means a reply without rows shows nothing from the
		// previous period.
		dataCell.responseHashes = null;
		totalCell.title = "";

		if (soapResolver.responseHash != null) {
			dataCell.responseHashes = soapResolver.responseHash;
			// Locale.US keeps a dot as the decimal separator, so a sum of 1234.5 prints as
			// "1234.50".
			totalCell.title = String.format(Locale.US, "Всего: %.2f НДС: %.2f",
					soapResolver.totalSumma, soapResolver.totalNds);
			totalCell.label.setText(totalCell.title);
			totalCell.label.setTypeface(null, Typeface.BOLD);
			Log.d("Realization", "done: " +soapResolver.responseHash);
		} else {
			// The post-decrement gives exactly retryCount more attempts: from 2, two more fetches
			// run, and the third empty reply shows the dialog.
			if (retryCount-- > 0) {
				execThread();
			} else {
				showMessageDialog("Приложение не получает ответов от сервера(ERC: 0x3FE4).", Toast.LENGTH_LONG, true);
			}
		}
		// Dropping the cached layout makes the adapter rebuild the list cell from the new data on
		// notifyDataSetChanged.
		dataCell.layout = null;
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void processSuperHash(int pos) {
		// The row's keys are copied into an array in map order. Only rows with more than two keys
		// are handled, and their second key holds the object text after the "Объект: " prefix. A
		// latitude or longitude of 0 is taken as not found, and no map opens. The point is passed
		// to MapActivity through the saved strings Lat4Map, Long4Map and Title4Map.
		int size = soapResolver.responseHash.get(pos).size();
		String[] array = new String[size];
		soapResolver.responseHash.get(pos).keySet().toArray(array);
		String address;
		if (size > 2) {
			address = array[1].replace("Объект: ","");
			if (address == null) { return; }
			double lat = MapLinkParser.parseLatitude(address);
			double lng = MapLinkParser.parseLongitude(address);
			if ((lat == 0d) || (lng == 0d)) { return; }
			String point = MapLinkParser.parseTitle(address);
			saveStr("Lat4Map", String.valueOf(lat));
			saveStr("Long4Map", String.valueOf(lng));
			saveStr("Title4Map", point);
			Intent mapIntent = new Intent(this, MapActivity.class);
			startActivity(mapIntent);
		}
	}

}
