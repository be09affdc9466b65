/*
 * Lists VAT invoices for the first contract in responseHash over a period chosen in a "Monthes"
 * selector: the current period or the last one. onCreate checks the inherited centerArray and
 * responseHash, then builds the selector, a list cell sized by computeListHeight(0.4) and a total
 * cell. It starts with the current period (currStart to currEnd). onThread calls
 * fetchInvoiceVatList, and afterThread fills the list and the total line. An empty reply is
 * retried quietly while retriesLeft allows.
 */
package by.cysavik.trueClient;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Locale;

public class Invoice extends BaseListView
{
    String 					contractCenter;
    String 					contractNumber;
    String 					contractSubNumber;
    String					beginDate;
    String					endDate;
    CellItem		    	listCell;
    CellItem				totalCell;
    /**
     * Static and shared across instances; reset to maxRetries before each new fetch.
     */
    static int              retriesLeft;

    public void afterThread(Void... params)
    {
        enableProgress(false);
        // The old rows and total are cleared first, so a failed fetch leaves them empty rather
        // than stale.
        listCell.responseHashes = null;
        totalCell.title = "";
        
        if (soapResolver.responseHash != null) {
        	listCell.responseHashes = soapResolver.responseHash;
        	// Locale.US keeps the decimal point as '.', so a total of 1234.5 shows as "1234.50".
        	totalCell.title = String.format(Locale.US,"Всего: %.2f НДС: %.2f", soapResolver.totalSumma, soapResolver.totalNds);
        	totalCell.label.setText(totalCell.title);
        	totalCell.label.setTypeface(null, Typeface.BOLD);
        } else {
        	// When the retries run out, no message is shown; the list simply stays empty.
        	if (retriesLeft-- > 0) {
                execThread();
            }
        }
        listCell.layout = null;
        adapter.notifyDataSetChanged();
    }

    public void beforeThread()
    {
        enableProgress(true);
		Log.d("Invoce","id: " + 0);
        // Always uses row 0 of responseHash, whatever the selection.
        contractCenter = responseHash.get(0).get("ContractCenter");
        contractNumber = responseHash.get(0).get("ContractNumber");
        contractSubNumber = responseHash.get(0).get("ContractSubNumber");
        if (contractSubNumber == null) contractSubNumber = "";
        if (contractSubNumber.equals("anyType{}")) {
            contractSubNumber = "";
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (centerArray == null) 
        {
            showMessageDialog("Не верный список центров, необходима повторная авторизация(ERC: 0x0FF6).",Toast.LENGTH_LONG,true);
        	return;
        }
        else if (responseHash == null) 
        {
            showMessageDialog("Не верный статус авторизации, необходима повторная авторизация(ERC: 0x0FF7).",Toast.LENGTH_LONG,true);
            return;
        }
        
        bSetTitle(R.string.title_invoice);
        
        initCells();
        string2Cells(BaseListView.monthes[0],BaseListView.monthes,"Monthes");
    	int listHeight = computeListHeight(0.4);
    	string2Cells0(new LinkedHashMap<>());
    	listCell = getLastCell();
    	listCell.setHeight(listHeight);
    	string2Cells("");
    	totalCell = getLastCell();
    
    	cells2List();
    	beginDate = currStart;
    	endDate = currEnd;
    	retriesLeft = maxRetries;
    	execThread();
    }

    public void onThread(Void... params)
    {
        soapResolver = new SOAPResolver();
        if (contractSubNumber.equals("anyType{}")) {
            contractSubNumber = "";
        }
        pendingText = soapResolver.fetchInvoiceVatList(contractCenter,contractNumber,contractSubNumber,beginDate,endDate);
    }

    public void processList(int position)
    {
    	if (cells.get(position).group == "Monthes") {
        	if (cells.get(position).type != 4) {
        		// Position 0 is the current period; any other position uses lastStart and lastEnd.
        		if (cells.get(position).FineID() == 0) {
        			beginDate = currStart;
        			endDate = currEnd;
        		} else {
        			beginDate = lastStart;
        			endDate = lastEnd;
        		}
        		Log.d("Invoce","beginDate: " + beginDate);
                Log.d("Invoce","endDate: " + endDate);
                retriesLeft = maxRetries;
                // Any running fetch is cancelled without interruption, and a new one starts with a
                // fresh retry count.
                threadTask.cancel(false);
        		execThread();
        	}
        }
    }
}
