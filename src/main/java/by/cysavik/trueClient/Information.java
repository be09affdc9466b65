/*
 * Shows details for one contract, chosen through a "Centers" selector cell, in a single cell sized
 * to most of the screen. onCreate first checks the inherited centerArray and responseHash, then
 * builds the two cells and starts a fetch. beforeThread takes the contract ids from responseHash
 * at the selector's FineID. onThread calls fetchContractInfo, and afterThread puts the first
 * result row into the detail cell, retrying on an empty reply.
 */
package by.cysavik.trueClient;

import android.os.Bundle;
import android.widget.Toast;

import java.util.LinkedHashMap;

public class Information extends BaseListView
{
	
    String					contractCenter;
    String 					contractNumber;
    String 					contractSubNumber;
    CellItem 				detailCell;
    int						listHeight;
    /**
     * Static, and reset to maxRetries on create and on each center pick.
     */
    static int              retriesLeft;

    public void afterThread(Void... params)
    {
        enableProgress(false);
        detailCell.data = null;
        if (soapResolver.responseHash != null) {
        	// One key is removed from the first row before that row is shown.
        	soapResolver.responseHash.get(0).remove("KapschContractBlocked");
        	detailCell.data = soapResolver.responseHash.get(0);
        } else {
            // Because the decrement comes after the test, there are up to maxRetries extra
            // attempts; with maxRetries 2, the third failure shows the error.
            if (retriesLeft-- > 0) {
                execThread();
            } else {
            	showMessageDialog("Приложение не получает ответов от сервера(ERC: 0x3FE8).",Toast.LENGTH_LONG,true);
            }
        }
        detailCell.layout = null;
        adapter.notifyDataSetChanged();
    }

    public void beforeThread() {
        enableProgress(true);
        // The selector's current position picks the row of responseHash that supplies the contract
        // ids.
        int id = cells.get(0).parent.FineID();
        contractCenter = responseHash.get(id).get("ContractCenter");
        contractNumber = responseHash.get(id).get("ContractNumber");
        contractSubNumber = responseHash.get(id).get("ContractSubNumber");
        if (contractSubNumber == null) contractSubNumber = "";
        if (contractSubNumber.equals("anyType{}")) {
            contractSubNumber = "";
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	if (centerArray == null) {
    		showMessageDialog("Не верный список центров, необходима повторная авторизация(ERC: 0x0FF4).",Toast.LENGTH_LONG,true);
        	return;
    	} else if (responseHash == null) {
    		showMessageDialog("Не верный статус авторизации, необходима повторная авторизация(ERC: 0x0FF5).",Toast.LENGTH_LONG,true);
    		return;
    	}
    	
    	bSetTitle(R.string.title_information);
    	
    	initCells();
        string2Cells(centerArray[0],centerArray,"Centers");
        string2Cells(new LinkedHashMap<String, String>());
        detailCell = cells.get(1);
    	// The detail cell takes the display height minus 162.
    	listHeight = getDispHeightInPP() - 162;
    	detailCell.setHeight(listHeight);            
        cells2List();
        retriesLeft = maxRetries;
        execThread();
    }

    public void onThread(Void... params)
    {
        soapResolver = new SOAPResolver();
        if (contractSubNumber.equals("anyType{}")) {
            contractSubNumber = "";
        }
        
        pendingText = soapResolver.fetchContractInfo(contractCenter,contractNumber,contractSubNumber);
    }

    public void processList(int position)
    {
        if (cells.get(position).group == "Centers") {
        	if (cells.get(position).type != 4) {
        		retriesLeft = maxRetries;
        		// Passing false cancels without interrupting a request that is already running,
        		// and a new fetch starts for the chosen center.
        		threadTask.cancel(false);
        		execThread();
        	} else
                Log.d("Information","cellID: " + position);
        } else
            Log.d("Information","cells.get(cellID).secondID: " + cells.get(position).group);
    }
}
