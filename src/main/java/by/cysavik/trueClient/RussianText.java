/*
 * Translates fixed English keys and response field names into Russian display text through one
 * static lookup map. translate builds the map on first use by calling initRU, so callers need no
 * setup step. The constructor rebuilds the map as well. Keys cover contract, period, card,
 * payment, realisation and invoice field names, plus interface labels and messages.
 */
package by.cysavik.trueClient;

import java.util.LinkedHashMap;

public class RussianText {

	/**
	 * Shared by every caller. initRU replaces it with a fresh map each time it runs, so any
	 * entries added from outside are lost on the next rebuild.
	 */
	public static LinkedHashMap<String, String> textRU;
	
	/**
	 * Creating an instance only forces a rebuild of the static map; translate works without any
	 * instance.
	 */
	RussianText(){
		initRU();
	}

	/**
	 * Unknown keys pass through unchanged: translate("Balance") returns "Баланс", while
	 * translate("Foo") returns "Foo". A null argument yields an empty string rather than null.
	 */
	public static String translate (String text){
		// The lazy build lets static callers use the table before any RussianText has been
		// constructed.
		if (textRU == null)
			initRU();
		if (text == null)
			return "";
		if (textRU.containsKey(text))
			text = textRU.get(text);
		return text;
	}
	
	/**
	 * LinkedHashMap iterates in put order. A repeated key such as "VAT" or "Confirm" overwrites
	 * its value but keeps its first position, and since both repeats carry the same text, lookups
	 * give the same result.
	 */
	public static void initRU(){
		
		textRU = new LinkedHashMap<String, String>();
		
		// The raw value "anyType{}" is shown as a space, tab and space, so it reads as a blank
		// field.
		textRU.put("anyType{}", " \t ");
		textRU.put("ContractBeginDate", "Дата заключения");
		textRU.put("ContractUnn", "УНП Организации");
		textRU.put("ContractOkpo", "ОКПО Организации");
		textRU.put("ContractBankName", "Банк");
		textRU.put("ContractBankAddress", "Адрес банка");
		textRU.put("ContractAccount", "Расчетный счет");
		textRU.put("ContractRemainder", "Текущий остаток");
		textRU.put("ContractAddress", "Адрес");
		textRU.put("ContractPhone", "Телефон");
		textRU.put("ContractFax", "Факс");
		textRU.put("ContractEMail", "Электронная почта");
		
		// The begin and end dates both map to "Сумма на"; "PeriodStatusEndDate2" gives a separate
		// heading for the closing balance.
		textRU.put("PeriodStatusBeginDate", "Сумма на");
		textRU.put("PeriodStatusCredit", "Оплата");
		textRU.put("PeriodStatusDebet", "Реализация");
		textRU.put("PeriodStatusNDSSumma", "в том числе НДС");
		textRU.put("PeriodStatusServiceSumma", "в том числе Услуги");
		textRU.put("PeriodStatusDiscountSumma", "в том числе Скидка");
		textRU.put("PeriodStatusService", "Обслуживание");
		textRU.put("PeriodStatusEndDate", "Сумма на");
		textRU.put("PeriodStatusEndDate2", "Баланс на");
		
		textRU.put("CardNumber", "Номер карты");
		textRU.put("CardDistributionDate", "Дата выдачи");
		textRU.put("CardConditionsName", "Состояние");
		textRU.put("CardSumma", "Сумма на карте");
		textRU.put("CardCategoryName", "Категория");
		textRU.put("CardMaxSumma", "с/н");
		textRU.put("CardPeriodLimit", "м/н");
		textRU.put("CardPeriodSumma", "в/н");
		textRU.put("CardComment", "Комментарий");
		textRU.put("CardBinding", "Ф.И.О.");
		
		textRU.put("PaymentNumber", "Номер");
		textRU.put("PaymentInDate", "Дата документа");
		textRU.put("PaymentRegisterDate", "Регистрация");
		textRU.put("PaymentBankCode", "Код банка");
		textRU.put("PaymentAccount", "Расчетный счет");
		textRU.put("PaymentSumma", "Сумма платежа");
		
		textRU.put("RealisationCardNumber", "Карта:");
		textRU.put("RealisationObjectNumber", "Объект");
		textRU.put("RealisationPrice", "Цена");
		textRU.put("RealisationSumma", "Сумма");
		
		textRU.put("Cost", "Сумма");
		textRU.put("VAT", "НДС");
		textRU.put("Type", "Тип");
		textRU.put("CenterNumber", "Центр");
		textRU.put("ObjectNumber", "Объект");
		textRU.put("ProviderName", "Наименование");
		
		// "PrincipalNumber" and "PrincipalDate" further down reuse the texts of "InvoiceRENumber"
		// and "InvoiceREDate", so both pairs of field names render the same headings.
		textRU.put("InvoiceNumber", "№ ЭСЧФ");
		textRU.put("InvoiceDate", "Дата ЭСЧФ");
		textRU.put("CostVAT", "Сумма");
		textRU.put("VAT", "НДС");
		textRU.put("InvoiceRENumber", "№ перевыст. ЭСЧФ");
		textRU.put("InvoiceREDate", "Дата перевыст.");
		
		textRU.put("Not reexposed", "не перевыставлена");
		textRU.put("Not exposed", "не выставлена");
		
		textRU.put("Login", "Личный кабинет");

		textRU.put("Information By Card", "Информация по карте  ");

		textRU.put("Recall", "Обратная связь");
		
		textRU.put("Contacts", "Контакты");
		
		textRU.put("Registration", "Регистрация");
		
		textRU.put("Accept", "Принять");
		textRU.put("Save Login", "Сохранить логин");
		textRU.put("Save Password", "Сохранить пароль");
		textRU.put("Save Contract", "Сохранить договор");
		textRU.put("Save Card", "Сохранить номер карты");
		
		textRU.put("Add phone number", "Указать номер телефона");
		textRU.put("Enter your phone(375xxxxxxxxx)", "Введите номер телефона(375ххххххххх)");
		
		textRU.put("Information", "Информация");
		textRU.put("Balance", "Баланс");
		textRU.put("Card List", "Список карт");
		textRU.put("Payments", "Платежи");
		textRU.put("Realizations", "Реализации");
		textRU.put("Invoice", "ЭСЧФ");
		
		textRU.put("Enter your Login", "Введите логин");
		textRU.put("Enter your Password", "Введите пароль");
		textRU.put("Enter your Contract", "Введите номер договора");
		textRU.put("Enter your Card", "Введите номер карты");
		
		// Contacts 
		textRU.put("Contacts Text", " 000000, Беларусь, \n г.Минск, ул. Примерная, 1 \n Режим работы: \n с 8.00 до 17.00(пн - чт), \n с 8.00 до 15.45(пт) \n без перерыва на обед \n Выходной: суббота, воскресенье. \n \n e-mail: office@support.example \n Факс: +375(17) 000-00-00");

		textRU.put("Network Error", "Не удалось установить соединение с сервером.");
		textRU.put("Enter your message", "Введите ваше сообщение");
		textRU.put("Thank for review", "Спасибо, Ваш отзыв принят!");
		textRU.put("Total by", "Всего по");
		
		textRU.put("Enter", "Войти");
		textRU.put("Get", "Получить");
		textRU.put("Exit", "Выход");

		// The contact block is split into three keys, each line prefixed with a tab, so the email
		// and fax parts can be shown separately from the address text; "Contacts Text" holds a
		// single-string form.
		textRU.put("Contacts Text Fisrt Part", " \t 000000, Беларусь, \n \t г.Минск, ул. Примерная, 1 \n \t Режим работы: \n \t с 8.30 до 17.30(пн - чт), \n \t с 8.30 до 16.15(пт) \n \t без перерыва на обед \n \t Выходной: суббота, воскресенье. ");
		textRU.put("Contacts Email Link", " \t e-mail: office@support.example");
		textRU.put("Contacts Fax", " \t Факс: +375(17) 000-00-00");
		
		textRU.put("Send", "Отправить");
		
		textRU.put("Register", "Зарегистрировать");
		textRU.put("Register Payments", "Регистрация платежей");
		textRU.put("Confirm", "Подтвердить");
		textRU.put("Enter your email", "Введите ваш почтовый адрес");
		textRU.put("Edit", "Редактировать");
		textRU.put("Confirm", "Подтвердить");
		
		textRU.put("PrincipalNumber", "№ перевыст. ЭСЧФ");
		textRU.put("PrincipalDate", "Дата перевыст.");
		
		textRU.put("Don't show again", "Не показывать снова");
		
		// "Quantity" maps to a single space, so that field's label renders blank.
		textRU.put("Quantity", " ");
	}
	
}
