/*
 * Activity screen listing one card's realisations for a chosen month, with a month selector, a
 * summary list and a totals line. onCreate restores the contract, the card and a saved response
 * from one stored JSON string, builds the cells, then starts a fetch for the current month. The
 * fetch in onThread stores its result in soapResolver, which afterThread reads to fill the summary
 * and totals, or to retry when the result is empty. Picking a month re-runs the fetch. Tapping a
 * result entry can open the map at its object's coordinates.
 */
package by.cysavik.trueClient;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleCard extends BaseListView {
	
	String endDate;
	String startDate;
	/**
	 * Holds the fetched response hashes; afterThread swaps its data after each fetch.
	 */
	CellItem summaryCell;
	/**
	 * Line that shows the formatted sum and VAT totals.
	 */
	CellItem totalCell;
	LinkedHashMap<Integer, LinkedHashMap<String, String>> resultHash;
	HashMap<Integer, HashMap<String, String>> cardResponseHash;
	String contractNumber;
	String cardNumber;

	/**
	 * Static, so the remaining retry count is shared by all instances. It is reset to maxRetries
	 * before each fresh fetch.
	 */
	static int retriesLeft;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bSetTitle(R.string.title_realizaions);
		
		initCells();
		
		// month selector
		string2Cells(monthes[0], monthes, "Monthes");
	    
	    // restore the saved request parameters
		try {
			// The three request parameters are restored from one saved JSON string. If nothing is
			// saved, cardResponseHash, contractNumber and cardNumber stay null.
			String savedJson = getStr("responseHashIR+ContractNumber+CardNumber");
			if (savedJson != null){
				String value;
				Gson gson = new Gson();
				// A missing key makes get throw JSONException, which is caught below. Fields
				// assigned before the failing key keep their values, and later ones stay null.
				JSONObject saved = new JSONObject(savedJson);
				
				value = saved.get("responseHashIR").toString();
				if (value != null)
					cardResponseHash = gson.fromJson(value, new TypeToken<HashMap<Integer,HashMap<String,String>>>(){}.getType());	
				
				value = saved.get("ContractNumber").toString();
				if (value != null)
					contractNumber = gson.fromJson(value, new TypeToken<String>(){}.getType());				

				value = saved.get("CardNumber").toString();
				if (value != null)
					cardNumber = gson.fromJson(value, new TypeToken<String>(){}.getType());				
			}
		} catch (JSONException | ClassCastException | JsonSyntaxException e) {
			e.printStackTrace();
		}

		// build the result rows from the saved response
		resultHash = new LinkedHashMap<Integer, LinkedHashMap<String, String>>();
		SOAPResolver.fillCardSummary(resultHash, cardResponseHash);
		
		// If no rows come back, the screen stops after the message, before cells2List and the
		// fetch. summaryCell and totalCell then stay null.
		if (resultHash.isEmpty()){
			showMessageDialog("Не верный результат операции, необходима повторить запрос(ERC: 0x9831).", Toast.LENGTH_LONG, true);
			return ;	
		}
		// Row 0 becomes the card's summary cells.
		string2Cells(resultHash.get(0));
		// summary cell
		getLastCell().setHeight(172.8);
		getLastCell().type = 10;
		// The height is computed before string2Cells0 appends the summary cell, and is then
		// applied to that cell.
		int computedHeight = computeListHeight(0.4);
		string2Cells0(new LinkedHashMap<Integer, LinkedHashMap<String, String>>());
		getLastCell().layoutMode = 1;
		summaryCell = getLastCell();
		summaryCell.setHeight(computedHeight);
		
		// Empty cell whose label afterThread fills with the totals.
		string2Cells("");
		totalCell = getLastCell();
		cells2List();

		// init loading
		startDate = currStart;
		endDate = currEnd;	    
		retriesLeft = maxRetries;
		execThread();
	}

	@Override
	public void onThread(Void... params) {
		soapResolver = new SOAPResolver();
		pendingText = soapResolver.fetchCardRealisation(contractNumber, cardNumber, startDate, endDate);
	}

	@Override
	public void beforeThread() {
		enableProgress(true);
	}
	
	/**
	 * On success, the totals read, for example, "Всего: 12.50 НДС: 2.08"; Locale.US forces a dot
	 * as the decimal separator. On a null response, the fetch re-runs while retriesLeft-- > 0.
	 * With maxRetries 2, that allows two retries (2>0, 1>0, then 0 stops), so three tries in all.
	 * The summary layout is cleared in every case before the list is refreshed.
	 */
	@Override
	public void afterThread(Void... params) {
		enableProgress(false);
		// Cleared first so that a failed fetch leaves no stale rows.
		summaryCell.responseHashes = null;
		totalCell.label.setText("");
		if (soapResolver.responseHash != null){
			summaryCell.responseHashes = soapResolver.responseHash;
			totalCell.title = String.format(Locale.US, "Всего: %.2f НДС: %.2f", soapResolver.totalSumma, soapResolver.totalNds);
			totalCell.label.setText(totalCell.title);
			totalCell.label.setTypeface(null, Typeface.BOLD);
		
			adapter.notifyDataSetChanged();
		} else if (retriesLeft-- > 0)
			execThread();
		summaryCell.layout = null;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void processList(int position) {
		if ((cells.get(position).group == "Monthes") 
				&& (cells.get(position).type != 4)){
			
			// FineID 0, the first month option, picks the current period; any other option picks
			// the previous one.
			if (cells.get(position).FineID() == 0){
				startDate = currStart;
				endDate = currEnd;
			} else {
				startDate = lastStart;
				endDate = lastEnd;
			}

			// A fresh retry budget for the newly chosen period.
			retriesLeft = maxRetries;
			execThread();
		}
	}
	
	@Override
	public void processSuperHash(int superHashID){
		
		// Reads soapResolver.responseHash, so it works only after a fetch has stored one that
		// contains superHashID.
		String[] hashKeys = new String[soapResolver.responseHash.get(superHashID).size()];
		soapResolver.responseHash.get(superHashID).keySet().toArray(hashKeys);
		
		int totalSize = hashKeys.length;
		// process data	 
		if (totalSize > 2){

			// The first key's text, without its "Объект: " prefix, holds the place and coordinates
			// that MapLinkParser reads.
			String coordinates = hashKeys[0].replace("Объект: ", "");
			
			if ( coordinates != null){
				
				double dLatitude = MapLinkParser.parseLatitude(coordinates);
				double dLongitude = MapLinkParser.parseLongitude(coordinates);
				// A zero latitude or longitude counts as unparsed, so no map opens.
				if ((dLatitude != 0) && (dLongitude != 0)){
					String title4Map = MapLinkParser.parseTitle(coordinates);
					// The coordinates and title reach MapActivity through saved strings rather
					// than through the Intent.
					saveStr("Lat4Map", String.valueOf(dLatitude));
					saveStr("Long4Map", String.valueOf(dLongitude));
					saveStr("Title4Map", title4Map);
					startActivity(new Intent(SingleCard.this, MapActivity.class));
				}
			}
		}
	}	
}
