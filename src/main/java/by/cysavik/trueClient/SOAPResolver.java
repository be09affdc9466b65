/*
 * Builds a SOAP envelope for each card-center operation, posts it with a shared OkHttp client and
 * reads Status, Message and Row children out of the reply with a namespace-aware pull parser.
 * Every public operation goes through call, which clears and then refills the instance's result
 * fields, so an instance holds only its latest outcome. Display mappers passed to query turn raw
 * rows into screen rows and add into totalSumma and totalNds as they go. fillCardSummary is static
 * and builds its row from saved raw fields without a request.
 */
package by.cysavik.trueClient;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the card center's SOAP web service. Every operation is one SOAP 1.1 request
 * (POST <serviceUrl>soap/CardCenter, SOAPAction "urn:cardcenter/<Operation>"); the reply
 * "<Operation>Response" holds Status, Message and Rows/Row with the fields as child elements.
 * The calls are synchronous: callers run them off the UI thread.
 */
public class SOAPResolver {

    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String NS = "urn:cardcenter";
    static final String EMPTY = "anyType{}";           // так читается пустое поле ответа
    static final String NETWORK_ERROR = "Network Error";
    /**
     * One client serves all instances and calls, with a 10 s connect and a 20 s read limit; a
     * timeout ends in call's catch as a network error.
     */
    static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /** "OK" for a query, the result code ("0" = success) for AddPayment/EditContractCards. */
    public String status;
    /** Rows to show; null when the request failed. */
    public LinkedHashMap<Integer, LinkedHashMap<String, String>> responseHash;
    /** The reply's field rows, row i matching responseHash row i. */
    public LinkedHashMap<Integer, LinkedHashMap<String, String>> responseHashRaw;
    /**
     * Holds the raw reply body, or the exception text when the request or its parsing failed.
     */
    public String responseDump;
    /**
     * Reset to 0 by every call and summed by the display mappers while rows are mapped.
     */
    public double totalSumma, totalNds;
    /**
     * Set only by fetchContractPeriodStatus and not cleared by call, so they keep earlier values
     * after a failed request.
     */
    public String endDateText, endSummaHtml;

    /**
     * Outcome of loginAndCheckBlocked: the reply's message or status, and whether any returned row
     * carries the blocked flag.
     */
    public static class LoginResult {
        boolean blocked;
        String text;
    }

    /**
     * One card change for editContractCards, written out field by field in declaration order.
     */
    public static class TContractCardsEdit {
        int CardNumber, CardType;
        short CardWeight;
        String CardBinding;
        int CardConditionNumber, CardCategoryNumber, CardMaxSumma, CardPeriodLimit;
    }

    public SOAPResolver() {
        status = "";
    }

    /**
     * Copies the fields by reference, so both objects share the same row maps until one of them
     * makes another call and replaces its own.
     */
    public SOAPResolver(SOAPResolver other) {
        status = other.status;
        responseHash = other.responseHash;
        responseHashRaw = other.responseHashRaw;
        responseDump = other.responseDump;
        totalSumma = other.totalSumma;
        totalNds = other.totalNds;
        endDateText = other.endDateText;
        endSummaHtml = other.endSummaHtml;
    }

    //--------------------------- operations ---------------------------

    public LoginResult loginAndCheckBlocked(String login, String password) {
        // blocked turns true when any row's flag reads "true" in any case or "1". Rows exist only
        // after a successful query, so a failed login leaves it false.
        LoginResult result = new LoginResult();
        result.text = query("Login", null, "Login", login, "Password", password);
        if (responseHashRaw != null) {
            for (Map<String, String> row : responseHashRaw.values()) {
                String blocked = row.get("KapschContractBlocked");
                result.blocked |= "true".equalsIgnoreCase(blocked) || "1".equals(blocked);
            }
        }
        return result;
    }

    public String fetchContractInfo(String center, String number, String sub) {
        return query("GetContractInfo", null, "ContractCenter", center, "ContractNumber", number,
                "ContractSubNumber", sub);
    }

    /** Period status values read "dd.MM.yyyy sum" for the begin and end dates. */
    public String fetchContractPeriodStatus(String center, String number, String sub, String beginDate) {
        String text = query("GetContractPeriodStatus", null, "ContractCenter", center,
                "ContractNumber", number, "ContractSubNumber", sub, "BeginDate", beginDate);
        if (responseHashRaw != null && responseHashRaw.size() > 0) {
            // The first row's end value "<date> <sum>" splits at the first space. "<date> -15.30"
            // gives the label plus date and "-15.30" in bold red, while a non-negative sum is
            // plain bold; with no space the sum is empty.
            String[] end = get(responseHashRaw.get(0), "PeriodStatusEndDate").split(" ", 2);
            String sum = end.length > 1 ? end[1] : "";
            endDateText = RussianText.translate("PeriodStatusEndDate2") + " " + end[0];
            endSummaHtml = sum.startsWith("-") ? "<font color='red'><b>" + sum + "</b></font>" : "<b>" + sum + "</b>";
        }
        return text;
    }

    public String fetchContractPayments(String center, String number, String sub, String begin, String end) {
        return query("GetContractPayments", r -> {
            // Each payment's sum adds to totalSumma before the row is cut to the five shown
            // fields, with the sum right-aligned.
            totalSumma += num(r.get("PaymentSumma"));
            return pick(r, "PaymentNumber", "PaymentInDate", "PaymentRegisterDate", "PaymentAccount", "@PaymentSumma");
        }, "ContractCenter", center, "ContractNumber", number, "ContractSubNumber", sub,
                "BeginDate", begin, "EndDate", end);
    }

    /** Rows: date, "Объект: <object text>", card, product, sum. */
    public String fetchContractRealisation(String center, String number, String sub, String begin, String end) {
        return query("GetContractRealisation", r -> {
            LinkedHashMap<String, String> row = new LinkedHashMap<>();
            row.put(get(r, "RealisationDate"), "BOLD");
            row.put("Объект: " + get(r, "RealisationObjectName"), "NULL");
            row.putAll(realisation(r, "@RealisationCardNumber"));
            return row;
        }, "ContractCenter", center, "ContractNumber", number, "ContractSubNumber", sub,
                "BeginDate", begin, "EndDate", end);
    }

    public String fetchInvoiceVatList(String center, String number, String sub, String begin, String end) {
        return query("GetInvoiceVatList", r -> {
            // Both totals grow per invoice; unparseable amounts count as 0.
            totalSumma += num(r.get("CostVAT"));
            totalNds += num(r.get("VAT"));
            return pick(r, "InvoiceNumber", "InvoiceDate", "@CostVAT", "@VAT", "InvoiceRENumber");
        }, "ContractCenter", center, "ContractNumber", number, "ContractSubNumber", sub,
                "BeginDate", begin, "EndDate", end);
    }

    public String fetchContractMobilePhones(String center, String number) {
        return query("GetContractMobilePhones", null, "ContractCenter", center, "ContractNumber", number);
    }

    public String fetchContractCards(String center, String number, String sub) {
        return query("GetContractCards", r -> pick(r, "CardNumber", "CardBinding", "CardConditionsName",
                "CardCategoryName", "CardMaxSumma", "CardPeriodLimit", "CardPeriodSumma"),
                "ContractCenter", center, "ContractNumber", number, "ContractSubNumber", sub);
    }

    public String fetchCardInfo(String contractNumber, String cardNumber) {
        return query("GetCardInfo", null, "ContractNumber", contractNumber, "CardNumber", cardNumber);
    }

    /** Rows: "Объект: <object text>", date, product, sum. */
    public String fetchCardRealisation(String contractNumber, String cardNumber, String begin, String end) {
        return query("GetCardRealisation", r -> {
            LinkedHashMap<String, String> row = new LinkedHashMap<>();
            row.put("Объект: " + get(r, "RealisationObjectName"), "NULL");
            row.put(get(r, "RealisationDate"), "BOLD");
            row.putAll(realisation(r));
            return row;
        }, "ContractNumber", contractNumber, "CardNumber", cardNumber, "BeginDate", begin, "EndDate", end);
    }

    /** Empty smsCode: the service sends a code and answers "0"; with the code it registers the payment. */
    public String addPayment(String phone, String smsCode, String center, String number, String sub,
                             String document, String date, String summ, String isoName) {
        // Sent as a command, so success only needs a Status element in the reply, and no display
        // rows are built.
        return call("AddPayment", true, "", null, "MobilePhoneNumber", phone, "SmsCode", smsCode,
                "ContractCenter", center, "ContractNumber", number, "ContractSubNumber", sub,
                "PaymentNumber", document, "PaymentInDate", date, "PaymentSumma", summ,
                "ContractCurrencyISOName", isoName);
    }

    /** Empty smsCode: the service sends a code and answers "0"; with the code it applies the change. */
    public String editContractCards(String center, String number, String sub, String phone, String smsCode,
                                    TContractCardsEdit[] cards) {
        // The card list travels as raw XML placed after the scalar parameters. Every field goes
        // through el, so a null CardBinding becomes an empty element and an empty array gives
        // "<Cards></Cards>".
        StringBuilder xml = new StringBuilder("<Cards>");
        for (TContractCardsEdit c : cards) {
            xml.append("<TContractCardsEdit>").append(el("CardNumber", c.CardNumber)).append(el("CardType", c.CardType))
                    .append(el("CardWeight", c.CardWeight)).append(el("CardBinding", c.CardBinding))
                    .append(el("CardConditionNumber", c.CardConditionNumber))
                    .append(el("CardCategoryNumber", c.CardCategoryNumber))
                    .append(el("CardMaxSumma", c.CardMaxSumma)).append(el("CardPeriodLimit", c.CardPeriodLimit))
                    .append("</TContractCardsEdit>");
        }
        return call("EditContractCards", true, xml.append("</Cards>").toString(), null,
                "ContractCenter", center, "ContractNumber", number, "ContractSubNumber", sub,
                "MobilePhoneNumber", phone, "SmsCode", smsCode);
    }

    /** SingleCard's summary: eight fixed rows of the saved card in out.get(0); nothing when there is no card. */
    public static void fillCardSummary(LinkedHashMap<Integer, LinkedHashMap<String, String>> out,
                                       HashMap<Integer, HashMap<String, String>> savedRawCard) {
        // Replaces out's row 0; fields missing from the saved card show as EMPTY.
        if (savedRawCard == null || savedRawCard.get(0) == null) return;
        LinkedHashMap<String, String> row = new LinkedHashMap<>();
        for (String key : new String[]{"CardNumber", "CardBinding", "CardConditionsName", "CardCategoryName",
                "CardMaxSumma", "CardPeriodLimit", "CardPeriodSumma", "CardDistributionDate"}) {
            row.put(key, get(savedRawCard.get(0), key));
        }
        out.put(0, row);
    }

    //--------------------------- request and reply ---------------------------

    private String query(String op, Function<LinkedHashMap<String, String>, LinkedHashMap<String, String>> show,
                         String... params) {
        // A query succeeds only on status "OK" and maps each row through show, or keeps it raw
        // when show is null.
        return call(op, false, "", show, params);
    }

    /**
     * Sends one operation and parses its reply. A query succeeds on status "OK", a command
     * (AddPayment, EditContractCards) whenever the service answered with a result code.
     * Returns the reply's message, or the status when there is none.
     */
    private String call(String op, boolean command, String extraXml,
                        Function<LinkedHashMap<String, String>, LinkedHashMap<String, String>> show,
                        String... params) {
        // Clearing first means a failed call leaves both maps null and the totals 0, which callers
        // take as failure.
        responseHash = responseHashRaw = null;
        totalSumma = totalNds = 0;
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"")
                .append(SOAP_NS).append("\"><soap:Body><").append(op).append(" xmlns=\"").append(NS).append("\">");
        // params holds name and value pairs, so a trailing name without a value is dropped.
        for (int i = 0; i + 1 < params.length; i += 2) body.append(el(params[i], params[i + 1]));
        body.append(extraXml).append("</").append(op).append("></soap:Body></soap:Envelope>");
        // The base URL is read from the system property on every request, so setting it at run
        // time sends the next call elsewhere.
        Request request = new Request.Builder()
                .url(System.getProperty("trueClient.serviceUrl", "https://api.service.example/") + "soap/CardCenter")
                .header("SOAPAction", "\"" + NS + "/" + op + "\"")
                .post(RequestBody.create(body.toString(), MediaType.get("text/xml; charset=utf-8")))
                .build();
        String message = "";
        boolean answered = false;
        LinkedHashMap<Integer, LinkedHashMap<String, String>> rows = new LinkedHashMap<>();
        try (Response response = client.newCall(request).execute()) {
            responseDump = response.body().string();
            XmlPullParser p = Xml.newPullParser();
            // With namespaces processed, getName returns local names, so "soap:Body" and an
            // unprefixed "Body" match alike.
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(new StringReader(responseDump));
            LinkedHashMap<String, String> row = null;
            for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                // A closing Row stores the row under the next index (0, 1, 2 and so on). This
                // check comes before the start-tag filter because it works on end tags.
                if (e == XmlPullParser.END_TAG && p.getName().equals("Row")) {
                    rows.put(rows.size(), row);
                    row = null;
                }
                if (e != XmlPullParser.START_TAG) continue;
                String name = p.getName();
                // Inside a row every child element becomes one field, read by nextText up to its
                // end tag. Outside rows only Status, Message and faultstring are kept, so a fault
                // reply without Status ends as "Fault".
                if (name.equals("Row")) row = new LinkedHashMap<>();
                else if (row != null) row.put(name, orEmpty(p.nextText()));
                else if (name.equals("Status")) { status = p.nextText(); answered = true; }
                else if (name.equals("Message") || name.equals("faultstring")) message = p.nextText();
            }
            if (!answered) status = "Fault";
        } catch (Exception ex) {
            // сервер недоступен или ответ не читается
            responseDump = ex.toString();
            // The caller gets NETWORK_ERROR both as status and as the return value.
            status = NETWORK_ERROR;
            return NETWORK_ERROR;
        }
        // A command needs only an answered status, whatever its code, and its responseHash stays
        // empty. A query fills responseHash in the raw rows' order.
        if (command ? answered : "OK".equals(status)) {
            responseHashRaw = rows;
            responseHash = new LinkedHashMap<>();
            if (!command) {
                for (int i = 0; i < rows.size(); i++) responseHash.put(i, show == null ? rows.get(i) : show.apply(rows.get(i)));
            }
        }
        // For example, Status "OK" with no Message returns "OK".
        return message.isEmpty() ? status : message;
    }

    /** Product, quantity x price, sum of a realisation row; adds its sum and VAT to the totals. */
    private LinkedHashMap<String, String> realisation(LinkedHashMap<String, String> r, String... before) {
        // Adds to both totals, then lays out the row in order: the before keys, the product name
        // keyed to "RIGHT@<quantity> x <price>" (2 and 1.50 give "RIGHT@2 x 1.50"), and the sum,
        // right-aligned.
        totalSumma += num(r.get("RealisationSumma"));
        totalNds += num(r.get("RealisationNDSSumma"));
        LinkedHashMap<String, String> row = pick(r, before);
        row.put(get(r, "RealisationProductName"), "RIGHT@" + get(r, "RealisationQuantity") + " x " + get(r, "RealisationPrice"));
        row.putAll(pick(r, "@RealisationSumma"));
        return row;
    }

    /** Row for ItemAdapter.initLayout4SuperCellHashView; "@Field" puts the value on the right. */
    private static LinkedHashMap<String, String> pick(Map<String, String> r, String... keys) {
        LinkedHashMap<String, String> row = new LinkedHashMap<>();
        for (String key : keys) {
            // "@PaymentSumma" gives key "PaymentSumma" with "RIGHT@" before its value; absent
            // fields read as EMPTY.
            if (key.startsWith("@")) row.put(key.substring(1), "RIGHT@" + get(r, key.substring(1)));
            else row.put(key, get(r, key));
        }
        return row;
    }

    private static String get(Map<String, String> r, String key) {
        return orEmpty(r.get(key));
    }

    private static String orEmpty(String value) {
        return value == null || value.isEmpty() ? EMPTY : value;
    }

    private static double num(String value) {
        try {
            // A decimal comma is accepted, so "12,50" counts as 12.5. Null or non-numeric text
            // counts as 0 because both the NullPointerException and the NumberFormatException are
            // caught.
            return Double.parseDouble(value.replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String el(String name, Object value) {
        // Ampersands are escaped first so the entities added for "<" and ">" are not escaped
        // again: "a<b & c" becomes "a&lt;b &amp; c". A null value gives an empty element.
        String text = value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + text + "</" + name + ">";
    }
}
