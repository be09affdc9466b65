/*
 * Runs a two-step card edit that is confirmed by an SMS code. onCreate fills a form from
 * CardList.selectedCard, and processList handles picks and the "Edit" and "Confirm" cells.
 * onThread sends the card through SOAPResolver.editContractCards, and afterThread handles the
 * reply. The stage field ties these steps together: at stage 0 the request carries an empty code,
 * and a successful reply rebuilds the list as a read-only summary with an SMS code field. At stage
 * 1 the same contractCards is sent again with the typed code, and success tells the parent
 * CardList to reload.
 */
package by.cysavik.trueClient;

import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class EditCard extends BaseListView {
	
    /**
     * Each of categoryIndex, conditionIndex and maxSummaIndex is either a position in the matching
     * parallel name/code lists built in onCreate, or -1 when the card's server value is not in
     * that list; with -1, the matching NumberText/Name/Label fields keep the raw server text,
     * which is shown and sent instead.
     */
    Integer 							categoryIndex;
    String 								categoryName;
    String 								categoryNumberText;
    Integer 							conditionIndex;
    String 								conditionsName;
    String 								conditionNumberText;
    /**
     * Read from confirmCell at stage 1 only; the stage 0 request passes an empty string in its
     * place.
     */
    String 								confirmCode;
    CellItem							confirmCell;
    CellItem							editCell;
    /**
     * Always holds exactly one element, built when "Edit" is pressed; the stage 1 confirmation
     * resends this same array unchanged.
     */
    SOAPResolver.TContractCardsEdit												contractCards[];
    String 								cardBinding;
    String 								cardNumber;
    String 								cardType;
    String 								cardWeight;
    List<Integer> 						categoryCodes;
    List<Integer> 						conditionCodes;
    List<String> 						conditionNames;
    List<String> 						fuelTypes;
    Integer 							maxSummaIndex;
	String 								maxSummaLabel;
    String								maxSummaNumberText;
    List<String> 						maxSummaValues;
    List<Integer> 						maxSummaCodes;
    String[]							phones;
    String 								selectedPhone;
    Integer								phoneIndex;
    /**
     * Starts at 0 and becomes 1 after the first successful reply; it decides which action cell
     * responds and which branch onThread and afterThread take.
     */
    int									stage;
    Integer								periodLimit;
    /**
     * Static, so it must be set before a stage 1 success, which sets its stage to 0 and calls its
     * execThread to reload it.
     */
    public static CardList				parent;
    
    public void afterThread(Void... params) 
    {
        enableProgress(false);
        
        if (soapResolver.responseHash != null) {
            if (soapResolver.status.equals("0")) {
                if (stage == 0) {
                	// The rebuild repeats the values chosen on the form as enabled cells, then
                	// adds a type 2 cell for the SMS code and a "Confirm" cell in place of "Edit".
                	initCells();
    				string2Cells("Номер карты: " + cardNumber,1);
    				getLastCell().enabled = true;
    				string2Cells(cardBinding,1);
    				getLastCell().enabled = true;
    				// An index of -1 means the server value was not in the list, so the raw server
    				// text is shown instead of a list entry.
    				string2Cells(conditionIndex != -1 ? conditionNames.get(conditionIndex) : conditionsName,1);
    				getLastCell().enabled = true;
    				string2Cells(categoryIndex != -1 ? fuelTypes.get(categoryIndex) : categoryName,1);
    				getLastCell().enabled = true;
    				string2Cells("C/\u041d: " + (maxSummaIndex != -1 ? maxSummaValues.get(maxSummaIndex) : maxSummaLabel),1);
    				getLastCell().enabled = true;
    				// periodLimit is always set by the "Edit" branch of processList before the
    				// stage 0 request runs, so it is not null here.
    				string2Cells("М/Н: " + periodLimit.toString(),1);
    				getLastCell().enabled = true;
    				string2Cells(selectedPhone,1);
    				getLastCell().enabled = true;
    				string2Cells("Введите C\u041c\u0421 код",2);
    				confirmCell = getLastCell();
    				// The title must stay exactly "Confirm", because processList matches cells by
    				// this title.
    				string2Cells("Confirm",1,false);
    				editCell = getLastCell();
    				cells2List();
    				stage = 1;
                } else {
                	showMessageDialog("Карта успешно отредактирована!",Toast.LENGTH_LONG,true);
                	parent.stage = 0;
                	parent.execThread();
                }
            } else {
                // A stage 1 rejection is reported as a wrong code, a stage 0 one with the reply's text.
                if (stage == 1) {
                	showMessageDialog("Не верный СМС код. Попробуйте еще раз(ERC: 0xFFFF2).",Toast.LENGTH_LONG,true);
                } else {
                	showMessageDialog(pendingText,Toast.LENGTH_LONG,false);
                }
            }
        } else {
            // A null responseHash means no parsed reply at all, unlike the rejected status handled
            // above.
            showMessageDialog("Что-то пошло не так, приносим свои извинения. Попробуйте еще раз(ERC: 0xFFFE2).",Toast.LENGTH_LONG,true);
        }
        adapter.notifyDataSetChanged();
    }

    public void beforeThread()
    {
        enableProgress(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	bSetTitle(R.string.title_editCard);
    	stage = 0;
    	
        // conditionNames and conditionCodes are parallel lists: position i of one matches position
        // i of the other, so a server code of 3 maps to position 1, "Утеряна (арест)".
        conditionNames = new ArrayList<String>();
        conditionNames.add("Обслуживание");
        conditionNames.add("Утеряна (арест)");
        conditionNames.add("Запрет");

        conditionCodes = new ArrayList<Integer>();
        conditionCodes.add(2);
        conditionCodes.add(3);
        conditionCodes.add(5);
        
        // fuelTypes pairs with categoryCodes by position; for example, category code 4 gives
        // position 2, "АИ-95".
        fuelTypes = new ArrayList<String>();
        fuelTypes.add("Дизель");
        fuelTypes.add("АИ-92");
        fuelTypes.add("АИ-95");
        fuelTypes.add("Газ");
        fuelTypes.add("Бензиновая");
        fuelTypes.add("Топливная");
        fuelTypes.add("Универсальная");
            
        categoryCodes = new ArrayList<Integer>();
        categoryCodes.add(1);
        categoryCodes.add(3);
        categoryCodes.add(4);
        categoryCodes.add(6);
        categoryCodes.add(10);
        categoryCodes.add(11);
        categoryCodes.add(12);
            
        // The values and codes match one to one, so a server CardMaxSumma of 120 gives position 18
        // in both lists.
        maxSummaValues = new ArrayList<String>();
        maxSummaValues.add("3");
        maxSummaValues.add("5");
        maxSummaValues.add("7");
        maxSummaValues.add("10");
        maxSummaValues.add("12");
        maxSummaValues.add("15");
        maxSummaValues.add("20");
        maxSummaValues.add("25");
        maxSummaValues.add("30");
        maxSummaValues.add("35");
        maxSummaValues.add("40");
        maxSummaValues.add("45");
        maxSummaValues.add("50");
        maxSummaValues.add("60");
        maxSummaValues.add("70");
        maxSummaValues.add("80");
        maxSummaValues.add("90");
        maxSummaValues.add("100");
        maxSummaValues.add("120");
        maxSummaValues.add("150");
        maxSummaValues.add("170");
        maxSummaValues.add("200");
        maxSummaValues.add("250");
        maxSummaValues.add("300");
        maxSummaValues.add("350");
        maxSummaValues.add("400");
        maxSummaValues.add("450");
        maxSummaValues.add("500");
        maxSummaValues.add("600");
        maxSummaValues.add("700");
        maxSummaValues.add("800");
        maxSummaValues.add("900");
            
        maxSummaCodes = new ArrayList<Integer>();
        maxSummaCodes.add(3);
        maxSummaCodes.add(5);
        maxSummaCodes.add(7);
        maxSummaCodes.add(10);
        maxSummaCodes.add(12);
        maxSummaCodes.add(15);
        maxSummaCodes.add(20);
        maxSummaCodes.add(25);
        maxSummaCodes.add(30);
        maxSummaCodes.add(35);
        maxSummaCodes.add(40);
        maxSummaCodes.add(45);
        maxSummaCodes.add(50);
        maxSummaCodes.add(60);
        maxSummaCodes.add(70);
        maxSummaCodes.add(80);
        maxSummaCodes.add(90);
        maxSummaCodes.add(100);
        maxSummaCodes.add(120);
        maxSummaCodes.add(150);
        maxSummaCodes.add(170);
        maxSummaCodes.add(200);
        maxSummaCodes.add(250);
        maxSummaCodes.add(300);
        maxSummaCodes.add(350);
        maxSummaCodes.add(400);
        maxSummaCodes.add(450);
        maxSummaCodes.add(500);
        maxSummaCodes.add(600);
        maxSummaCodes.add(700);
        maxSummaCodes.add(800);
        maxSummaCodes.add(900);
            
    	cardWeight = CardList.selectedCard.get("CardWeight");
    	cardNumber = CardList.selectedCard.get("CardNumber");
    	cardBinding = CardList.selectedCard.get("CardBinding");
    	// A binding equal to the literal "anyType{}" is treated as empty, so the name field starts
    	// blank.
    	if (cardBinding.equals("anyType{}")) {
            cardBinding = "";
        }
    	cardType = CardList.selectedCard.get("CardType");
    	    
    	initCells();
    	
    	string2Cells("Номер карты: " + cardNumber,1);
    	getLastCell().enabled = true;
    	
    	// This becomes cell 1, the editable name field; later code reads and fills it by that
    	// fixed index.
    	string2Cells("Ф.И.О",2);
    	
    	List<String> optionNames = conditionNames;
        List<Integer> optionCodes = conditionCodes;
        // parseInt throws if the server field is not numeric; the same holds for the category and
        // max-sum fields below.
        Integer targetCode = Integer.parseInt(CardList.selectedCard.get("CardConditionNumber"));
        boolean found = false;
        for(int i=0;i<optionNames.size();i++) {
    		if (optionCodes.get(i).equals(targetCode)) {
    			conditionIndex = i;
    			string2Cells(optionNames.get(i),optionNames.toArray(new String[optionNames.size()]),"CardConditionNumber");
    			found = true;
    			break;
    		}
    	}
        // With no match, a plain cell showing the server name is added, and the raw number is kept
        // so it can be sent back unchanged.
        if (!found) {
        	conditionIndex = -1;
        	string2Cells(CardList.selectedCard.get("CardConditionsName"),1);
        	conditionNumberText = CardList.selectedCard.get("CardConditionNumber");
        	conditionsName = CardList.selectedCard.get("CardConditionsName");
        	cells.get(2).enabled = true;
        }
        
        optionNames = fuelTypes;
        optionCodes = categoryCodes;
        targetCode = Integer.parseInt(CardList.selectedCard.get("CardCategoryNumber"));
        found = false;
        for(int i=0;i<optionNames.size();i++) {
    		if (optionCodes.get(i).equals(targetCode)) {
    			categoryIndex = i;
    			string2Cells(optionNames.get(i),optionNames.toArray(new String[optionNames.size()]),"CardCategoryNumber");
    			found = true;
    			break;
    		}
    	}
        if (!found) {
        	categoryIndex = -1;
        	string2Cells(CardList.selectedCard.get("CardCategoryName"),1);
        	categoryNumberText = CardList.selectedCard.get("CardCategoryNumber");
        	categoryName = CardList.selectedCard.get("CardCategoryName");
        	cells.get(3).enabled = true;
        }

        optionNames = maxSummaValues;
        optionCodes = maxSummaCodes;
        targetCode = Integer.parseInt(CardList.selectedCard.get("CardMaxSumma"));
        found = false;
        for(int i=0;i<optionNames.size();i++) {
    		if (optionCodes.get(i).equals(targetCode)) {
    			maxSummaIndex = i;
    			string2Cells(optionNames.get(i),optionNames.toArray(new String[optionNames.size()]),"CardMaxSumma");
    			found = true;
    			break;
    		}
    	}
        if (!found) {
        	maxSummaIndex = -1;
        	string2Cells(CardList.selectedCard.get("CardMaxSumma"),1);
        	maxSummaNumberText = CardList.selectedCard.get("CardMaxSumma");
        	maxSummaLabel = CardList.selectedCard.get("CardMaxSumma");
        	cells.get(4).enabled = true;
        }
        
        // This becomes cell 5, the monthly-limit field; later code relies on that fixed index, so
        // adding cells before it would break the reads of cells 5 and 1.
        string2Cells("",2);
        getLastCell().selectable = true;
    	
    	phones = CardList.phones;
    	// CardList.phones must hold at least one entry; the first entry is preselected.
    	selectedPhone = phones[0];
    	string2Cells(selectedPhone,phones,"Phoneses");
    	
        fillDown();
        // The title "Edit" is what processList looks for to start the stage 0 request.
        string2Cells("Edit",1,false);
        editCell = getLastCell();
    	cells2List();
    	if (cardBinding.length() > 0) {
    		cells.get(1).input.setText(cardBinding);
        }
    	// The field always begins with the five-character prefix "М/Н: ", which processList strips
    	// with subSequence(5, ...).
    	final EditText periodField = cells.get(5).input;
    	periodField.setText("М/Н: " + CardList.selectedCard.get("CardPeriodLimit"));
    	Selection.setSelection(periodField.getText(),periodField.getText().length());
    	periodField.addTextChangedListener(
			new TextWatcher() 
	    	{
	    		// Deleting any part of the prefix resets the whole field to the bare prefix and
	    		// moves the cursor to its end, so the prefix is always present.
	    		public void afterTextChanged(Editable s) {
	    			if (!s.toString().startsWith("М/Н: ")) {
	        			periodField.setText("М/Н: ");
	        			Selection.setSelection(periodField.getText(),periodField.getText().length());
	        		}
	    		}

	        	public void beforeTextChanged(CharSequence s, int start,
		            int count, int after) {
	        		
	        	}

	        	public void onTextChanged(CharSequence s, int start,
		            int before, int count) {
	        		
	        	}
	    	}
		);
    }
    
    public void onThread(Void... params) 
    {
        // A new resolver is made for each request, so afterThread reads only the latest reply.
        soapResolver = new SOAPResolver();

        if (stage == 0) {
            pendingText = soapResolver.editContractCards(CardList.center,CardList.number,CardList.subNumber,selectedPhone,"",contractCards);
        } else {
            pendingText = soapResolver.editContractCards(CardList.center,CardList.number,CardList.subNumber,selectedPhone,confirmCode,contractCards);
        }
    }
    
    /**
     * Records picks from the option groups, then acts on the "Edit" or "Confirm" cell when it is
     * tapped.
     */
    public void processList(int position)
    {
        // Only cells in these groups whose type is not 4 count as a pick; the group's FineID gives
        // the chosen position in the matching list.
        if ((cells.get(position).group == "CardConditionNumber") && (cells.get(position).type != 4)) {
        	conditionIndex = cells.get(position).parent.FineID();
        }
        if ((cells.get(position).group == "CardCategoryNumber") && (cells.get(position).type != 4)) {
        	categoryIndex = cells.get(position).parent.FineID();
        }
        if ((cells.get(position).group == "CardMaxSumma") && (cells.get(position).type != 4)) {
        	maxSummaIndex = cells.get(position).parent.FineID();
        }
        
        if ((cells.get(position).group == "Phoneses") && (cells.get(position).type != 4)) {
            // The same FineID indexes both phones and the stored phoneIndex.
            selectedPhone = phones[cells.get(position).parent.FineID()];
            phoneIndex = cells.get(position).parent.FineID();
        }
        
        if (cells.get(position).title.equals("Edit")) {
            if (stage == 0) {
            	String periodText = cells.get(5).input.getText().toString();
                try 
                {
                	// Strips the prefix, so "М/Н: 300" gives 300; anything not numeric after the
                	// prefix is caught below and stops the request.
                	periodLimit = Integer.parseInt((String) periodText.subSequence(5, periodText.length()));
                } 
                catch (Exception e) 
                {
                    showMessageDialog("Не удалось распознать данные введенные в поле месячная норма -> \"" + ((String) periodText.subSequence(5, periodText.length())) + "\"",Toast.LENGTH_LONG,false);
                    return;
                }
            	cardBinding = cells.get(1).input.getText().toString();
                contractCards = new SOAPResolver.TContractCardsEdit[1];
                contractCards[0] = new SOAPResolver.TContractCardsEdit();
                // cardNumber, cardType and cardWeight are parsed from selectedCard strings here,
                // so a non-numeric value throws at this point.
                contractCards[0].CardNumber = Integer.parseInt(cardNumber);
                contractCards[0].CardType = Integer.parseInt(cardType);
                contractCards[0].CardWeight = Short.parseShort(cardWeight);
                contractCards[0].CardBinding = cardBinding;
                // An index of -1 falls back to the raw server number kept in onCreate, so an
                // unlisted value is sent back unchanged.
                contractCards[0].CardConditionNumber = conditionIndex != -1 ? conditionCodes.get(conditionIndex) :  Integer.parseInt(conditionNumberText);
                contractCards[0].CardCategoryNumber = categoryIndex != -1 ? categoryCodes.get(categoryIndex) :  Integer.parseInt(categoryNumberText);
                contractCards[0].CardMaxSumma = maxSummaIndex != -1 ? maxSummaCodes.get(maxSummaIndex) :  Integer.parseInt(maxSummaNumberText);
                contractCards[0].CardPeriodLimit = periodLimit;
                execThread();
            }
        } else if (cells.get(position).title.equals("Confirm")) {
            if (stage == 1) {
            	confirmCode = confirmCell.input.getText().toString();
                // Codes shorter than four characters are rejected without sending a request.
                if (confirmCode.length() < 4) {
                	showMessageDialog("Проверьте правильность СМС кода.",Toast.LENGTH_LONG,false);
                } else {
                	execThread();
                }
            }
        }
    	
        // Every cell's cached layout is cleared, removing its child views first, before the
        // adapter is notified.
        for(CellItem cell : cells) {
        	if (cell.layout != null) {
        		cell.layout.removeAllViews();
        	}
    		cell.layout = null;
    	}
    	adapter.notifyDataSetChanged();
    }
}
