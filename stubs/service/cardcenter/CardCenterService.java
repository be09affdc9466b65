// A stand-in for the card center's SOAP web service and its support API, which can't be had here.
// Run: java stubs/service/cardcenter/CardCenterService.java <port> [data file] (from the repo root).
package cardcenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * SOAP 1.1 on POST /soap/CardCenter: the body's element names the operation, its children are the
 * parameters; the reply "&lt;Operation&gt;Response" holds Status ("OK" or "Error" for queries, a result
 * code for AddPayment/EditContractCards: "0" done or code sent, "1" wrong code, "2" refused), Message
 * and Rows/Row. Support API: POST /api/Mobile?supportMessage=... with Basic auth.
 * The data come from a plain text file (see data.txt); added payments and card edits stay in memory.
 */
public class CardCenterService {

    static final String DATA = "stubs/service/cardcenter/data.txt";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final Map<String, String> DATE_FIELD = Map.of("payment", "PaymentInDate",
            "realisation", "RealisationDate", "invoice", "InvoiceDate");

    final LocalDate today = LocalDate.now();
    final Map<String, List<Map<String, String>>> data = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();      // request without its code -> SMS code sent
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    final Random random = new Random();
    HttpServer server;

    static class Refused extends RuntimeException {
        Refused(String message) { super(message); }
    }

    record Reply(String status, String message, List<Map<String, String>> rows) { }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: java stubs/service/cardcenter/CardCenterService.java <port> [data file]");
            System.exit(2);
        }
        CardCenterService service = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : DATA));
        service.log("card center stand-in on http://127.0.0.1:" + service.port() + "/");
    }

    /** Starts on 127.0.0.1 (port 0: a free one) with the data file beside this program. */
    public static CardCenterService start(int port) throws IOException {
        return start(port, Paths.get(DATA));
    }

    public static CardCenterService start(int port, Path dataFile) throws IOException {
        CardCenterService service = new CardCenterService();
        service.load(dataFile);
        service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        service.server.createContext("/soap/CardCenter", service::soap);
        service.server.createContext("/api/Mobile", service::support);
        service.server.start();
        return service;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Log lines so far: requests, SMS codes sent, support messages. */
    public List<String> log() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    void log(String line) {
        System.out.println(line);
        log.add(line);
    }

    //--------------------------- data ---------------------------

    void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|");
            Map<String, String> record = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                record.put(parts[i].substring(0, eq).trim(), date(parts[i].substring(eq + 1).trim()));
            }
            list(parts[0].trim()).add(record);
        }
        for (Map<String, String> r : list("realisation")) {
            double sum = num(r.get("RealisationQuantity")) * num(r.get("RealisationPrice"));
            double vat = num(r.getOrDefault("vat", "20"));
            r.put("RealisationSumma", money(sum));
            r.put("RealisationNDSSumma", money(num(money(sum)) * vat / (100 + vat)));
        }
    }

    /** today, today-N (not before the 1st of this month), lastmonth:D; anything else as it is. */
    String date(String value) {
        Matcher m = Pattern.compile("today(?:-(\\d+))?|lastmonth:(\\d+)").matcher(value);
        if (!m.matches()) return value;
        if (m.group(2) != null) {
            LocalDate last = today.minusMonths(1);
            return DAY.format(last.withDayOfMonth(Math.min(Integer.parseInt(m.group(2)), last.lengthOfMonth())));
        }
        LocalDate day = today.minusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1)));
        return DAY.format(day.isBefore(today.withDayOfMonth(1)) ? today.withDayOfMonth(1) : day);
    }

    List<Map<String, String>> list(String kind) {
        return data.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    Map<String, String> find(String kind, String field, String value) {
        return list(kind).stream().filter(r -> r.get(field).equals(value)).findFirst().orElse(null);
    }

    /** A contract's rows of a kind, dated in [from, to) when the kind has a date (null: no bound). */
    Stream<Map<String, String>> rows(String kind, String contract, LocalDate from, LocalDate to) {
        String field = DATE_FIELD.get(kind);
        return list(kind).stream().filter(r -> r.get("contract").equals(contract)).filter(r -> field == null
                || (from == null || !day(r.get(field)).isBefore(from)) && (to == null || day(r.get(field)).isBefore(to)));
    }

    /** The fields sent to the app: the CamelCase ones. */
    static Map<String, String> shown(Map<String, String> record) {
        Map<String, String> row = new LinkedHashMap<>();
        record.forEach((k, v) -> { if (Character.isUpperCase(k.charAt(0))) row.put(k, v); });
        return row;
    }

    static double sum(Stream<Map<String, String>> rows, String field) {
        return rows.mapToDouble(r -> num(r.get(field))).sum();
    }

    static double num(String value) {
        return Double.parseDouble(value.trim().replace(',', '.'));
    }

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    static LocalDate day(String value) {
        return LocalDate.parse(value.trim(), DAY);
    }

    //--------------------------- operations ---------------------------

    Reply handle(String op, Map<String, String> p, List<Map<String, String>> cards, String request) {
        switch (op) {
            case "Login": {
                Map<String, String> account = find("account", "login", p.get("Login"));
                if (account == null || !account.get("password").equals(p.get("Password")))
                    throw new Refused("Неверный логин или пароль.");
                return ok(list("contract").stream().filter(c -> c.get("login").equals(account.get("login")))
                        .map(c -> pick(c, "ContractCenter", "ContractNumber", "ContractSubNumber", "ContractFullName",
                                "ContractDisplay", "KapschContractBlocked")));
            }
            case "GetContractInfo": {
                Map<String, String> c = contract(p), row = pick(c, "ContractBeginDate", "ContractUnn", "ContractOkpo",
                        "ContractBankName", "ContractBankAddress", "ContractAccount", "ContractRemainder", "ContractAddress",
                        "ContractPhone", "ContractFax", "ContractEMail", "ContractCurrencyISOName", "KapschContractBlocked");
                row.put("ContractRemainder", money(balance(c, null)));
                return ok(Stream.of(row));
            }
            case "GetContractPeriodStatus": {
                Map<String, String> contract = contract(p);
                String c = contract.get("ContractNumber");
                LocalDate begin = day(p.get("BeginDate")), end = begin.plusMonths(1);
                double start = balance(contract, begin);
                double credit = sum(rows("payment", c, begin, end), "PaymentSumma");
                double debet = sum(rows("realisation", c, begin, end), "RealisationSumma");
                LocalDate last = end.minusDays(1).isAfter(today) ? today : end.minusDays(1);
                Map<String, String> row = new LinkedHashMap<>();
                row.put("PeriodStatusBeginDate", DAY.format(begin) + " " + money(start));
                row.put("PeriodStatusCredit", money(credit));
                row.put("PeriodStatusDebet", money(debet));
                row.put("PeriodStatusNDSSumma", money(sum(rows("realisation", c, begin, end), "RealisationNDSSumma")));
                row.put("PeriodStatusEndDate", DAY.format(last) + " " + money(start + credit - debet));
                return ok(Stream.of(row));
            }
            case "GetContractPayments":
                return period("payment", p);
            case "GetContractRealisation":
                return period("realisation", p);
            case "GetInvoiceVatList":
                return period("invoice", p);
            case "GetContractMobilePhones":
                return ok(rows("phone", contract(p).get("ContractNumber"), null, null));
            case "GetContractCards":
                return ok(rows("card", contract(p).get("ContractNumber"), null, null).map(this::card));
            case "GetCardInfo":
                return ok(Stream.of(card(card(contract(p), p.get("CardNumber")))));
            case "GetCardRealisation": {
                String card = card(contract(p), p.get("CardNumber")).get("CardNumber");
                return ok(rows("realisation", p.get("ContractNumber"), day(p.get("BeginDate")), day(p.get("EndDate")))
                        .filter(r -> r.get("RealisationCardNumber").equals(card)));
            }
            case "AddPayment": {
                Map<String, String> c = contract(p);
                phone(c, p, 0x2000);
                String number = p.get("PaymentNumber"), date = p.get("PaymentInDate"), summa = p.get("PaymentSumma");
                boolean valid;
                try {
                    valid = number.matches("\\d+") && num(summa) > 0 && day(date) != null;
                } catch (RuntimeException e) {
                    valid = false;
                }
                if (!valid) throw new Refused("Неверные данные платежа.");
                if (rows("payment", c.get("ContractNumber"), null, null).anyMatch(r -> r.get("PaymentNumber").equals(number)
                        && r.get("PaymentInDate").equals(date) && r.get("PaymentSumma").equals(summa)))
                    throw new Refused("Платеж уже есть в базе.");
                Reply unconfirmed = confirm(request, p);
                if (unconfirmed != null) return unconfirmed;
                Map<String, String> payment = new LinkedHashMap<>();
                String[] fields = {"contract", c.get("ContractNumber"), "PaymentNumber", number, "PaymentInDate", date,
                        "PaymentRegisterDate", DAY.format(today), "PaymentBankCode", "", "PaymentAccount", "", "PaymentSumma", summa};
                for (int i = 0; i < fields.length; i += 2) payment.put(fields[i], fields[i + 1]);
                list("payment").add(payment);
                log("payment " + number + " of " + date + " added to contract " + c.get("ContractNumber") + ": " + summa);
                return new Reply("0", "Платеж зарегистрирован.", List.of());
            }
            case "EditContractCards": {
                Map<String, String> c = contract(p);
                phone(c, p, 0x1000);
                List<Map<String, String>> targets = new ArrayList<>();
                for (Map<String, String> edit : cards) {
                    targets.add(card(c, edit.get("CardNumber")));
                    if (find("condition", "CardConditionNumber", edit.get("CardConditionNumber")) == null
                            || find("category", "CardCategoryNumber", edit.get("CardCategoryNumber")) == null
                            || Integer.parseInt(edit.get("CardMaxSumma")) <= 0 || Integer.parseInt(edit.get("CardPeriodLimit")) < 0)
                        throw new Refused("Неверные данные карты " + edit.get("CardNumber") + ".");
                }
                Reply unconfirmed = confirm(request, p);
                if (unconfirmed != null) return unconfirmed;
                for (int i = 0; i < cards.size(); i++) {
                    for (String field : new String[]{"CardBinding", "CardConditionNumber", "CardCategoryNumber",
                            "CardMaxSumma", "CardPeriodLimit"})
                        targets.get(i).put(field, cards.get(i).getOrDefault(field, ""));
                    log("card " + cards.get(i).get("CardNumber") + " edited: " + cards.get(i));
                }
                return new Reply("0", "Карты изменены.", List.of());
            }
            default:
                throw new IllegalArgumentException("Unknown operation " + op);
        }
    }

    static Reply ok(Stream<Map<String, String>> rows) {
        return new Reply("OK", "", rows.collect(Collectors.toList()));
    }

    Reply period(String kind, Map<String, String> p) {
        return ok(rows(kind, contract(p).get("ContractNumber"), day(p.get("BeginDate")), day(p.get("EndDate")))
                .map(CardCenterService::shown));
    }

    static Map<String, String> pick(Map<String, String> record, String... fields) {
        Map<String, String> row = new LinkedHashMap<>();
        for (String f : fields) row.put(f, record.get(f));
        return row;
    }

    /** The contract by center (when given), number and sub-number (when given; "" for none). */
    Map<String, String> contract(Map<String, String> p) {
        for (Map<String, String> c : list("contract")) {
            if (c.get("ContractNumber").equals(p.get("ContractNumber"))
                    && (!p.containsKey("ContractCenter") || c.get("ContractCenter").equals(p.get("ContractCenter")))
                    && (!p.containsKey("ContractSubNumber") || c.getOrDefault("ContractSubNumber", "").equals(p.get("ContractSubNumber"))))
                return c;
        }
        throw new Refused("Договор не найден.");
    }

    Map<String, String> card(Map<String, String> contract, String number) {
        return rows("card", contract.get("ContractNumber"), null, null).filter(r -> r.get("CardNumber").equals(number))
                .findFirst().orElseThrow(() -> new Refused("Карта " + number + " не найдена."));
    }

    /** A card as sent: its fields, the names of its condition and category, this month's sum. */
    Map<String, String> card(Map<String, String> record) {
        Map<String, String> row = shown(record);
        Map<String, String> condition = find("condition", "CardConditionNumber", record.get("CardConditionNumber"));
        Map<String, String> category = find("category", "CardCategoryNumber", record.get("CardCategoryNumber"));
        row.put("CardConditionsName", condition == null ? "" : condition.get("CardConditionsName"));
        row.put("CardCategoryName", category == null ? "" : category.get("CardCategoryName"));
        row.put("CardPeriodSumma", money(sum(rows("realisation", record.get("contract"), today.withDayOfMonth(1), null)
                .filter(r -> r.get("RealisationCardNumber").equals(record.get("CardNumber"))), "RealisationSumma")));
        return row;
    }

    /** Opening balance plus payments less realisations dated before the day (null: all). */
    double balance(Map<String, String> contract, LocalDate before) {
        String c = contract.get("ContractNumber");
        return num(contract.get("opening")) + sum(rows("payment", c, null, before), "PaymentSumma")
                - sum(rows("realisation", c, null, before), "RealisationSumma");
    }

    void phone(Map<String, String> contract, Map<String, String> p, int flag) {
        if (rows("phone", contract.get("ContractNumber"), null, null).noneMatch(r ->
                r.get("MobilePhoneNumber").equals(p.get("MobilePhoneNumber"))
                        && (Integer.parseInt(r.get("MobilePhoneFlags")) & flag) == flag))
            throw new Refused("Телефон " + p.get("MobilePhoneNumber") + " не имеет права на эту операцию.");
    }

    /** Empty code: sends a new one for this request ("0"). Null when the code matches; else "1". */
    Reply confirm(String request, Map<String, String> p) {
        String phone = p.get("MobilePhoneNumber"), code = p.getOrDefault("SmsCode", "");
        if (code.isEmpty()) {
            String sms = String.valueOf(10000 + random.nextInt(90000));
            codes.put(request, sms);
            log("SMS to " + phone + ": code " + sms);
            return new Reply("0", "Код подтверждения отправлен на " + phone + ".", List.of());
        }
        if (!code.equals(codes.get(request))) {
            log("wrong SMS code " + code + " from " + phone);
            return new Reply("1", "Неверный код подтверждения.", List.of());
        }
        codes.remove(request);
        return null;
    }

    //--------------------------- HTTP ---------------------------

    void soap(HttpExchange x) throws IOException {
        String op = "", reply;
        int code = 200;
        try {
            Element envelope = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(x.getRequestBody()).getDocumentElement();
            Element call = children(children(envelope).stream().filter(e -> e.getLocalName().equals("Body"))
                    .findFirst().orElseThrow()).get(0);
            op = call.getLocalName();
            Map<String, String> p = new HashMap<>();
            List<Map<String, String>> cards = new ArrayList<>();
            for (Element e : children(call)) {
                if (!e.getLocalName().equals("Cards")) p.put(e.getLocalName(), e.getTextContent().trim());
                else for (Element card : children(e)) {
                    Map<String, String> fields = new TreeMap<>();
                    for (Element f : children(card)) fields.put(f.getLocalName(), f.getTextContent().trim());
                    cards.add(fields);
                }
            }
            Map<String, String> request = new TreeMap<>(p);
            request.remove("SmsCode");
            Reply r;
            try {
                r = handle(op, p, cards, op + request + cards);
            } catch (Refused refused) {
                boolean command = op.equals("AddPayment") || op.equals("EditContractCards");
                r = new Reply(command ? "2" : "Error", refused.getMessage(), List.of());
            }
            log(op + ": " + r.status() + (r.message().isEmpty() ? "" : " " + r.message()));
            StringBuilder rows = new StringBuilder();
            for (Map<String, String> row : r.rows()) {
                rows.append("<Row>");
                row.forEach((k, v) -> { if (v != null) rows.append('<').append(k).append('>').append(esc(v)).append("</").append(k).append('>'); });
                rows.append("</Row>");
            }
            reply = "<" + op + "Response xmlns=\"urn:cardcenter\"><Status>" + esc(r.status()) + "</Status><Message>"
                    + esc(r.message()) + "</Message><Rows>" + rows + "</Rows></" + op + "Response>";
        } catch (Exception e) {
            log(op + ": fault " + e);
            code = 500;
            reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(String.valueOf(e))
                    + "</faultstring></soap:Fault>";
        }
        send(x, code, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>");
    }

    void support(HttpExchange x) throws IOException {
        x.getRequestBody().readAllBytes();
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            send(x, 401, "text/plain; charset=utf-8", "Unauthorized");
            return;
        }
        String message = "";
        for (String pair : String.valueOf(x.getRequestURI().getRawQuery()).split("&")) {
            if (pair.startsWith("supportMessage="))
                message = URLDecoder.decode(pair.substring("supportMessage=".length()), StandardCharsets.UTF_8);
        }
        log("support message: " + message);
        send(x, 200, "text/plain; charset=utf-8", "OK");
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) list.add((Element) n);
        return list;
    }

    static String esc(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
