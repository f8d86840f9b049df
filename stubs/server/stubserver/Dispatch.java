// Part of the stand-in dispatch server (stubs/server; it replaces the taxi service's SOAP server,
// which cannot be had). Its state, kept in memory, and the operations the app calls: device and
// client accounts (corporate ones from the data), logins and sessions, SMS codes, orders priced
// from the tariff and the path's length whose status moves on with time, a small fleet of cars,
// addresses, messages, ratings and card payments. The bank behind the card operations is not
// rebuilt: a payment stays unpaid and a card binding is not made unless a test says so
// (StubServer.markPaid / makeBinding).
package stubserver;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import stubserver.Catalog.House;
import stubserver.Catalog.Institution;
import stubserver.Catalog.Tariff;

final class Dispatch {
    static final String SUCCESS = "Успех";
    /** The operations the app sends without SessionAwareRequest; all others get codes 4-6. */
    private static final Set<String> NOT_SESSION_AWARE =
            Set.of("Echo", "RegisterApplication", "Login", "CreateSession", "GetSMSCode", "PushMessageRecived");
    /** Order statuses in turn: searching, car on its way, car waiting, client in the car, finished. */
    private static final List<Integer> STEPS = List.of(8, 2, 3, 4, 1);
    private static final int CANCELLED = 5;
    private static final long MINUTE = 60_000;
    private static final double CAR_KMH = 30;

    /** A request's parameters by name (a null value is left out) and the Path's points. */
    static final class Request {
        final Map<String, String> values = new HashMap<>();
        final List<Map<String, String>> pathPoints = new ArrayList<>();
        Account account;

        String get(String name) {
            return values.get(name);
        }

        long number(String name) {
            String value = values.get(name);
            return value == null || value.isBlank() ? 0 : Long.parseLong(value.trim());
        }
    }

    /** An answer with a code other than "1". */
    static final class Fail extends RuntimeException {
        final String code;

        Fail(String code, String description) {
            super(description);
            this.code = code;
        }
    }

    static final class Account {
        long userId;
        String login, password, appToken;
        Client client;
        boolean loggedIn;
    }

    static final class Client {
        long cardNumber;
        String phone, name = "", cardType = "1", orgName;
        boolean org;
        BigDecimal balls = BigDecimal.ZERO;
        Account account;
    }

    static final class Point {
        House house;
        Institution institution;
        double lat, lon;
    }

    static final class Car {
        long driverId;
        String brand, model, color, driver, regNum;
        double lat, lon, startLat, startLon, direction;
        Order order;
    }

    static final class Order {
        long id, sessionId, cost, onlineMoney;
        Account owner;
        List<Point> path;
        Tariff tariff;
        String payMethodId, comment, clientPhone, options, crossMoney;
        double km;
        Date created, timeOn;
        boolean distributeNow, online, payByForm, paid;
        int status;
        long stageStart, stageMillis;
        Car car;
        String rating, ratingText;
        final List<Message> messages = new ArrayList<>();
    }

    static final class Message {
        long id;
        String text, receiver;
        Date sent, confirmed;
    }

    static final class Payment {
        long operationId;
        String bankOrderId, sum;
        Account owner;
        Order order;
        boolean bind, paid;
    }

    static final class Binding {
        String id, maskedPan, expiry;
    }

    final Catalog catalog;
    private final Random random = new Random(7);
    private long lastId = 1000;
    private final Map<Long, Account> accounts = new HashMap<>();
    private final Map<String, Account> logins = new HashMap<>();
    private final Map<String, Account> devices = new HashMap<>();
    private final Map<String, Client> clients = new HashMap<>();
    private final Map<Long, Long> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final List<Car> cars = new ArrayList<>();
    private final Map<Long, Message> messages = new HashMap<>();
    private final Map<Long, Payment> payments = new LinkedHashMap<>();
    private final Map<Long, List<Binding>> bindings = new HashMap<>();

    Dispatch(Catalog catalog) {
        this.catalog = catalog;
    }

    /** The reply element for one request: "<op>Response" with a return code and the data. */
    synchronized Xml answer(String op, Request r) {
        Xml out = new Xml(op + "Response");
        try {
            if (!NOT_SESSION_AWARE.contains(op)) {
                checkSession(r);
            }
            operation(op, r, out);
            return out.add(new Xml("return").attr("code", "1").attr("description", SUCCESS));
        } catch (Fail fail) {
            return new Xml(op + "Response").add(new Xml("return").attr("code", fail.code).attr("description", fail.getMessage()));
        } catch (RuntimeException e) {
            StubServer.log(op + " failed: " + e);
            return new Xml(op + "Response").add(new Xml("return").attr("code", "3").attr("description", "Ошибка запроса: " + e.getMessage()));
        }
    }

    /** Codes 4 (unknown user), 5 (login lost) and 6 (unknown session), as SessionAwareRequest knows them. */
    private void checkSession(Request r) {
        if (r.get("UserId") == null) {
            return;
        }
        Account account = accounts.get(r.number("UserId"));
        if (account == null) {
            throw new Fail("4", "Пользователь не найден");
        }
        if (!account.loggedIn) {
            throw new Fail("5", "Требуется повторный вход");
        }
        if (r.get("SessionId") != null && !Long.valueOf(account.userId).equals(sessions.get(r.number("SessionId")))) {
            throw new Fail("6", "Сессия не найдена");
        }
        r.account = account;
    }

    private void operation(String op, Request r, Xml out) {
        switch (op) {
            case "Echo":
                return;
            case "RegisterApplication": {
                Account account = devices.computeIfAbsent(String.valueOf(r.get("AppId")), id -> newAccount("d" + nextId(), null));
                out.leaf("Login", account.login).leaf("Password", account.password);
                return;
            }
            case "Login": {
                Account account = logins.containsKey(r.get("User")) ? logins.get(r.get("User")) : corporateAccount(r.get("User"));
                if (account == null || !account.password.equals(r.get("Password"))) {
                    throw new Fail("3", "Неверный логин или пароль");
                }
                account.loggedIn = true;
                account.appToken = r.get("AppToken");
                Client client = account.client;
                out.leaf("UserId", account.userId).leaf("CardNumber", client == null ? 0 : client.cardNumber)
                        .leaf("CardTypeId", client == null ? "0" : client.cardType).leaf("ClientName", client == null ? null : client.name)
                        .leaf("OrgName", client == null ? null : client.orgName);
                return;
            }
            case "CreateSession": {
                Account account = accounts.get(r.number("UserId"));
                if (account == null || !account.loggedIn) {
                    throw new Fail(account == null ? "4" : "5", "Войдите снова");
                }
                long sessionId = 100_000_000L + random.nextInt(900_000_000);
                sessions.put(sessionId, account.userId);
                out.leaf("SessionId", sessionId);
                return;
            }
            case "GetSMSCode":
                sendSmsCode(phone(r.get("Phone")));
                return;
            case "GetAuthorisation": {
                String phone = phone10(r.get("ClientPhone"));
                if (phone == null) {
                    phone = clientByCard(r.get("CardNumber")).phone;
                }
                sendSmsCode(phone);
                out.leaf("SendSMSConfirm", "true");
                return;
            }
            case "ConfirmSMSCode": {
                String phone = phone10(r.get("Phone"));
                if (phone == null || r.get("Code") == null || !r.get("Code").equals(smsCodes.get(phone))) {
                    throw new Fail("39", "Неверный код");
                }
                smsCodes.remove(phone);
                Client client = clients.computeIfAbsent(phone, this::newClient);
                out.leaf("Login", client.account.login).leaf("Password", client.account.password).leaf("CardType", client.cardType);
                return;
            }
            case "ClientQuery": {
                Client client = r.account != null && r.account.client != null ? r.account.client : clientByCard(r.get("CardNumber"));
                String[] cardType = catalog.row("cardtype", client.cardType);
                out.leaf("OutDiscountCardId", client.cardNumber).leaf("OutCardTypeId", client.cardType)
                        .leaf("OutClientPhone", client.phone == null ? null : "8" + client.phone).leaf("OutCardNumber", client.cardNumber)
                        .leaf("OutClientName", client.name).leaf("OutCardTypeStr", cardType == null ? null : cardType[1])
                        .leaf("Balls", client.balls).leaf("IsOrgClient", client.orgName == null ? 0 : 1).leaf("IsOrg", client.org ? 1 : 0).leaf("IsAgent", 0);
                return;
            }
            case "SetClientSettings":
                client(r).name = r.get("ClientName") == null ? "" : r.get("ClientName");
                return;
            case "PushMessageRecived": {
                Message message = messages.get(r.number("Message_id"));
                if (message != null) {
                    message.confirmed = new Date();
                }
                return;
            }
            case "GetNextOrderNumber":
                account(r);
                out.leaf("OrderNumber", nextId());
                return;
            case "CreateOrder":
                createOrder(r, out);
                return;
            case "GetOrderInfo": {
                List<Point> path = path(r);
                Tariff tariff = tariff(r.get("TariffId"));
                double km = km(path);
                String options = r.get("AdditionalEquip") != null ? r.get("AdditionalEquip") : r.get("AdditionEquip");
                long[] price = catalog.price(tariff, km, ids(options), r.get("CurClientDCTypeID"));
                Car nearest = nearestFreeCar(path.get(0).lat, path.get(0).lon);
                out.leaf("Cost", price[0]).leaf("DefCost", price[1]).leaf("PathLength", km)
                        .leaf("OrderText", orderText(path, tariff, km, price[0]))
                        .leaf("MinTime", Math.max(60, driveMillis(Catalog.km(nearest.lat, nearest.lon, path.get(0).lat, path.get(0).lon)) / 1000))
                        .leaf("Duration", driveMillis(km) / 1000);
                return;
            }
            case "CancelOrder": {
                Order order = order(r);
                if (!STEPS.contains(order.status) || order.status == 1) {
                    throw new Fail("3", "Заказ уже завершён");
                }
                setStatus(order, CANCELLED, System.currentTimeMillis());
                return;
            }
            case "GetOrderStatus": {
                Order order = order(r);
                out.attr("DistributeNow", order.distributeNow).leaf("Status", statusText(order)).leaf("StatusCode", order.status)
                        .leaf("DistributeNow", order.distributeNow);
                return;
            }
            case "GetOrderTransport": {
                Order order = order(r);
                Xml list = out.child("Transports");
                if (order.car != null && order.car.order == order) {
                    long left = Math.max(0, order.stageStart + order.stageMillis - System.currentTimeMillis());
                    // the distance left in metres: the car screen shows it divided by 1000, in km
                    list.add(carItem(order.car).attr("JamsTime", jamsTime(order.status == 3 ? 0 : left) + zone())
                            .attr("JamsPathLength", Math.round(left * CAR_KMH / 3_600)));
                }
                return;
            }
            case "GetOrder":
                orderDetails(order(r), out);
                return;
            case "SetOrderEvaluation": {
                Order order = order(r);
                order.rating = r.get("EvaluationInt");
                order.ratingText = r.get("EvaluationText");
                return;
            }
            case "GetClientHistory": {
                String progress = r.get("OrderProgress");
                Xml list = out.child("ClientHistory");
                List<Order> own = ordersOf(account(r));
                for (int i = own.size() - 1; i >= 0; i--) {
                    Order order = own.get(i);
                    if (progress == null || progress.equals(progress(order))) {
                        list.add(historyItem(order));
                    }
                }
                return;
            }
            case "GetClientAddresses": {
                Xml start = out.child("StartAddresses");
                Xml end = out.child("EndAddresses");
                for (Order order : ordersOf(account(r))) {
                    start.add(addressItem(order.path.get(0)));
                    if (order.path.size() > 1) {
                        end.add(addressItem(order.path.get(order.path.size() - 1)));
                    }
                }
                return;
            }
            case "GetNearAddresses": {
                double lat = Double.parseDouble(r.get("Lat"));
                double lon = Double.parseDouble(r.get("Lon"));
                Xml list = out.child("Addresses");
                List<House> near = catalog.housesNear(lat, lon);
                if (Catalog.km(lat, lon, near.get(0).lat, near.get(0).lon) > 0.3) {
                    Point point = new Point();
                    point.lat = lat;
                    point.lon = lon;
                    list.add(addressItem(point).attr("Distance", 0));
                }
                for (House house : near.subList(0, Math.min(5, near.size()))) {
                    list.add(addressItem(housePoint(house)).attr("Distance", Math.round(1000 * Catalog.km(lat, lon, house.lat, house.lon))));
                }
                return;
            }
            case "GetStreetObjectsExt": {
                String part = String.valueOf(r.get("PartialName")).toLowerCase(Locale.ROOT);
                Xml list = out.child("Objects");
                for (Catalog.Street street : catalog.streets.values()) {
                    if (street.name.toLowerCase(Locale.ROOT).contains(part)) {
                        list.child("Object").attr("StreetObjId", street.id).leaf("StreetName", street.name);
                    }
                }
                for (Institution institution : catalog.institutions) {
                    if (institution.house != null && institution.name.toLowerCase(Locale.ROOT).contains(part)) {
                        list.add(addressItem(housePoint(institution.house)).attr("InstitutionId", institution.id)
                                .attr("InstitutionName", institution.name));
                    }
                }
                return;
            }
            case "GetHomeObjects": {
                String street = String.valueOf(r.number("StreetObjectId"));
                String part = r.get("PartialName") == null ? "" : r.get("PartialName");
                Xml list = out.child("ObjectsList");
                for (House house : catalog.houses.values()) {
                    if (house.street.id.equals(street) && house.number.startsWith(part)) {
                        list.child("Object").attr("Id", house.id).attr("Name", house.number);
                    }
                }
                return;
            }
            case "GetInstitutionsByGroupId": {
                String group = r.get("InstGroupId");
                if (!catalog.groups.containsKey(group)) {
                    throw new Fail("3", "Группа не найдена");
                }
                Xml list = out.leaf("InstGroupName", catalog.groups.get(group)).child("Institutions");
                for (Institution institution : catalog.institutions) {
                    if (institution.group.equals(group)) {
                        Xml item = list.child("Institution").attr("InstID", institution.id).attr("InstName", institution.name)
                                .attr("TypeID", institution.typeId).attr("TypeName", institution.typeName);
                        if (institution.house != null) {
                            item.attr("HomeObjId", institution.house.id).attr("StreetObjId", institution.house.street.id)
                                    .attr("StreetName", institution.house.street.name).attr("HomeNum", institution.house.number);
                        }
                    }
                }
                return;
            }
            case "GetNearTransport":
            case "GetNearestTransport": {
                double lat, lon;
                if (r.get("HomeObjId") != null) {
                    House house = house(r.get("HomeObjId"));
                    lat = house.lat;
                    lon = house.lon;
                } else {
                    lat = Double.parseDouble(r.get("Lat"));
                    lon = Double.parseDouble(r.get(r.get("Lon") != null ? "Lon" : "Long"));
                }
                ensureCars(lat, lon);
                List<Car> free = freeCars(lat, lon);
                Xml list = out.child("Transports");
                for (Car car : free.subList(0, (int) Math.min(free.size(), Math.max(1, r.number("MaxCars"))))) {
                    double km = Catalog.km(car.lat, car.lon, lat, lon);
                    list.add(op.equals("GetNearestTransport") ? carItem(car)
                            : new Xml("Transport").attr("RegNum", car.regNum).attr("Lat", car.lat).attr("Lon", car.lon)
                            .attr("Direction", car.direction).attr("Status", 0).attr("PathLength", round1(km))
                            .attr("JamsTime", jamsTime(driveMillis(km))));
                }
                return;
            }
            case "GetTariffs": {
                Xml list = out.child("Tariffs");
                for (Tariff tariff : catalog.tariffs) {
                    list.child("Tariff").attr("Id", tariff.id).attr("Name", tariff.name)
                            .attr("TaxometrTariff_ID", tariff.taxometerId.isEmpty() ? null : tariff.taxometerId)
                            .attr("TransClassName", tariff.transClass).attr("TypePay_IDs", tariff.payIds)
                            .attr("Wheelchair", tariff.wheelchair).attr("OnlyNear", tariff.onlyNear)
                            .leaf("TaxoTariffDescr", tariff.description);
                }
                return;
            }
            case "GetPayMethods": {
                Xml list = out.child("PayMethods");
                for (String[] method : catalog.rows("paymethod")) {
                    list.child("PayMethod").attr("Id", method[0]).attr("Name", method[1]);
                }
                return;
            }
            case "GetPayMethodsTariff": {
                Xml list = out.child("MixPays");
                for (String[] mix : catalog.rows("mixpay")) {
                    list.child("MixPay").attr("Id", mix[0]).attr("Name", mix[1]).attr("Pay_ID1", mix[2]).attr("Pay_ID2", mix[3])
                            .attr("Name1", mix[4]).attr("Name2", mix[5]).attr("ValueTypePay", mix[6]).attr("ValuePay", mix[7])
                            .attr("ValuePayFixed", mix[8]);
                }
                return;
            }
            case "GetDiscountCardTypes": {
                Xml list = out.child("CardTypes");
                for (String[] type : catalog.rows("cardtype")) {
                    list.child("CardType").attr("Id", type[0]).attr("Name", type[1]).attr("CurType", type[2]).attr("TypeSys", type[3]);
                }
                return;
            }
            case "GetEquipmentList": {
                Xml list = out.child("Equipments");
                for (String[] option : catalog.rows("option")) {
                    list.child("Equipment").attr("Id", option[0]).attr("Name_", "[" + option[2] + "]" + option[1]);
                }
                return;
            }
            case "GetMessagesList": {
                Order order = order(r);
                Xml list = out.child("Messages");
                for (Message message : order.messages) {
                    list.child("Message").attr("SenderName", "Диспетчерская").attr("SendTime", time(message.sent))
                            .attr("ConfirmTime", message.confirmed == null ? "" : time(message.confirmed))
                            .attr("Text", message.text).attr("ReceiverName", message.receiver).attr("TypeMessage", 3);
                }
                return;
            }
            case "ElCardBind":
            case "ElCardPayBegin": {
                Payment payment = new Payment();
                payment.operationId = nextId();
                payment.bankOrderId = "bank-" + payment.operationId;
                payment.owner = account(r);
                payment.bind = op.equals("ElCardBind");
                payment.order = r.get("OrderId") == null ? null : order(r);
                payment.sum = payment.bind ? "1.00" : r.get("Sum");
                if (r.get("BindingId") != null && binding(payment.owner, r.get("BindingId")) == null) {
                    out.leaf("ErrorCode", 2).leaf("ErrorMessage", "Карта не найдена").leaf("OperationId", 0).leaf("BankOrderId", 0);
                    return;
                }
                payments.put(payment.operationId, payment);
                out.leaf("ErrorCode", 0).leaf("OperationId", payment.operationId).leaf("BankOrderId", payment.bankOrderId)
                        .leaf("formUrl", "https://api.backend.example:" + StubServer.PORT + "/bank/form?operation=" + payment.operationId);
                return;
            }
            case "ElCardPayVerify": {
                Payment payment = payments.get(r.number("OperationId"));
                if (payment == null || payment.owner != account(r)) {
                    out.leaf("ErrorCode", 2).leaf("ErrorMessage", "Операция не найдена").leaf("OrderStatus", 0).leaf("Sum", 0);
                } else if (!payment.paid) {
                    out.leaf("ErrorCode", 2).leaf("ErrorMessage", "Оплата не завершена").leaf("OrderStatus", 0).leaf("Sum", payment.sum);
                } else {
                    out.leaf("ErrorCode", 0).leaf("OrderStatus", 2).leaf("Sum", payment.sum);
                }
                return;
            }
            case "ElCardGetBindings": {
                Xml list = out.leaf("ErrorCode", 0).child("FlightNums");
                for (Binding binding : bindings.getOrDefault(account(r).userId, List.of())) {
                    list.child("Binding").attr("BindingId", binding.id).attr("MaskedPan", binding.maskedPan).attr("ExpiryDate", binding.expiry);
                }
                return;
            }
            case "ElCardUnBind": {
                Account account = account(r);
                Binding binding = binding(account, r.get("BindingId"));
                if (binding == null) {
                    out.leaf("ErrorCode", 2).leaf("ErrorMessage", "Карта не найдена");
                } else {
                    bindings.get(account.userId).remove(binding);
                    out.leaf("ErrorCode", 0);
                }
                return;
            }
            default:
                throw new Fail("3", "Неизвестная операция " + op);
        }
    }

    private void createOrder(Request r, Xml out) {
        Account account = account(r);
        long number = r.number("OrderNumber");
        Order order = orders.get(number);
        if (order != null && order.owner != account) {
            throw new Fail("3", "Номер заказа занят");
        }
        if (order == null) {
            order = new Order();
            order.id = number != 0 ? number : nextId();
            order.owner = account;
            order.sessionId = r.number("SessionId");
            order.path = path(r);
            order.tariff = tariff(r.get("TariffId"));
            if (r.get("ClientPhone") != null) {
                for (String phone : r.get("ClientPhone").split(";")) {
                    if (!phone.isBlank() && phone10(phone) == null) {
                        throw new Fail("18", "Неверный номер телефона пассажира");
                    }
                }
            }
            order.clientPhone = r.get("ClientPhone");
            order.comment = r.get("Comment");
            order.payMethodId = r.get("PayMethodId");
            order.options = r.get("AdditionEquip");
            order.km = km(order.path);
            order.cost = catalog.price(order.tariff, order.km, ids(order.options), r.get("CurClientDCTypeID"))[0];
            order.online = "4".equals(order.payMethodId) || "4".equals(r.get("TypePayID1")) || "4".equals(r.get("TypePayID2"));
            order.onlineMoney = "4".equals(r.get("TypePayID1")) ? r.number("Money_PayID1")
                    : "4".equals(r.get("TypePayID2")) ? r.number("Money_PayID2") : order.cost;
            // a pay split in two: the parts in the mix's order, as "first/second"
            order.crossMoney = r.get("TypePayID1") == null ? null : r.number("Money_PayID1") + "/" + r.number("Money_PayID2");
            String bindingId = r.get("OnlinePayBindingId");
            order.payByForm = order.online && (bindingId == null || binding(account, bindingId) == null);
            order.created = new Date();
            order.timeOn = r.get("TimeOn") == null ? order.created : parseTime(r.get("TimeOn"));
            order.distributeNow = order.timeOn.getTime() - order.created.getTime() < 30 * MINUTE;
            orders.put(order.id, order);
            setStatus(order, 8, order.created.getTime());
        }
        out.leaf("Cost", order.cost).leaf("NearestTime", order.distributeNow).leaf("OrderId", order.id)
                .leaf("PathLength", order.km).leaf("Time", time(order.timeOn))
                .leaf("OrderText", orderText(order.path, order.tariff, order.km, order.cost))
                .leaf("Status", order.payByForm && !order.paid ? "osWaitPayment" : "osConfirmed")
                .leaf("DistributeNow", order.distributeNow);
        out.child("ConsignedInfo").leaf("Comment", 0);
        if (order.payByForm && !order.paid) {
            out.leaf("OnlinePay", "ONLINE").leaf("OnlineMoney", order.onlineMoney)
                    .leaf("OnlineMoneyText", "К оплате картой " + order.onlineMoney + " ₽");
        }
    }

    private void orderDetails(Order order, Xml out) {
        Client client = order.owner.client;
        out.leaf("SessionId", order.sessionId).leaf("CreationTime", time(order.created)).leaf("PayMethodId", order.payMethodId)
                .leaf("PayMethodName", payMethodName(order.payMethodId)).leaf("TariffId", order.tariff.id)
                .leaf("TariffName", order.tariff.name).leaf("Cost", order.cost).leaf("PathLength", order.km)
                .leaf("TimeOn", time(order.timeOn)).leaf("AdditionEquip", order.options)
                // always sent, as the details screen reads it; no name is a blank (an empty leaf reads as anyType{})
                .leaf("ClientName", client == null || client.name.isEmpty() ? " " : client.name).leaf("ClientPhone", order.clientPhone)
                .leaf("Comment", order.comment).leaf("OrderText", orderText(order.path, order.tariff, order.km, order.cost))
                .leaf("EvaluationInt", order.rating).leaf("EvaluationText", order.ratingText).leaf("Status", statusText(order))
                .leaf("CrossMoney", order.crossMoney);
        if (order.car != null) {
            out.leaf("Driver", order.car.driver).leaf("Car", carName(order.car)).leaf("GosNumber", order.car.regNum);
        }
        if (order.online && !order.paid) {
            out.leaf("OnlinePay", "ONLINE").leaf("OnlineMoney", order.onlineMoney)
                    .leaf("OnlineMoneyText", "К оплате картой " + order.onlineMoney + " ₽");
        }
        StringBuilder route = new StringBuilder();
        Xml path = out.child("Path");
        Xml addresses = out.child("Addresses");
        Xml equipments = out.child("EquipmentsArray");
        for (int i = 0; i < order.path.size(); i++) {
            Point point = order.path.get(i);
            route.append(i == 0 ? "" : "|").append(point.lat).append(';').append(point.lon);
            path.child("PathPoints").attr("OrderInPath", i + 1)
                    .attr("ObjectId", point.house != null ? point.house.id : point.institution != null ? "0" : "1")
                    .attr("InstitutionId", point.institution == null ? null : point.institution.id)
                    .attr("Lat", point.lat).attr("Long", point.lon);
            addresses.add(addressItem(point));
        }
        out.leaf("OrderRoute", route);
        for (String id : ids(order.options)) {
            String[] option = catalog.row("option", id);
            if (option != null) {
                // the order's options by name alone (GetOrder's reader shows Name_ as it comes)
                equipments.child("Equipment").attr("Id", id).attr("Name_", option[1]);
            }
        }
    }

    private Xml historyItem(Order order) {
        Xml item = new Xml("Order").attr("Status", statusText(order)).attr("Cost", order.cost).attr("Time", time(order.timeOn))
                .attr("StatusCode", order.status).attr("OrderId", order.id).attr("TariffId", order.tariff.id)
                .attr("TariffName", order.tariff.name).attr("PayMethodId", order.payMethodId)
                .attr("PayMethodName", payMethodName(order.payMethodId)).attr("DistributeNow", order.distributeNow)
                .attr("CrossMoney", order.crossMoney);
        if (order.car != null) {
            item.attr("Driver", order.car.driver).attr("Car", carName(order.car)).attr("GosNumber", order.car.regNum);
        }
        if (order.online && !order.paid) {
            item.attr("OnlinePay", "ONLINE").attr("OnlineMoney", order.onlineMoney)
                    .attr("OnlineMoneyText", "К оплате картой " + order.onlineMoney + " ₽");
        }
        Xml addresses = item.child("Addresses");
        for (Point point : order.path) {
            addresses.add(addressItem(point));
        }
        return item;
    }

    /** An address in the form the app's ParseUtil reads (also for its other address lists). */
    private Xml addressItem(Point point) {
        Xml item = new Xml("Address");
        if (point.house != null) {
            item.attr("HomeObjId", point.house.id).attr("StreetObjId", point.house.street.id)
                    .leaf("StreetName", point.house.street.name).leaf("HomeNum", point.house.number);
        } else if (point.institution == null) {
            item.attr("HomeObjId", "1").leaf("StreetName", label(point.lat, point.lon));
        }
        if (point.institution != null) {
            item.attr("InstitutionId", point.institution.id).attr("InstitutionName", point.institution.name)
                    .attr("TypeInstitutionName", point.institution.typeName);
        }
        return item.attr("Lat", point.lat).attr("Long", point.lon);
    }

    // ---- order status moving on with time

    /** Brings the order's status up to now: each stage lasts its time, then the next one starts. */
    private void tick(Order order) {
        long now = System.currentTimeMillis();
        while (STEPS.indexOf(order.status) >= 0 && order.status != 1 && now >= order.stageStart + order.stageMillis) {
            setStatus(order, STEPS.get(STEPS.indexOf(order.status) + 1), order.stageStart + order.stageMillis);
        }
        Car car = order.car;
        if (car != null) {
            double part = Math.min(1, (now - order.stageStart) / (double) order.stageMillis);
            Point from = order.path.get(0);
            Point to = order.path.get(order.path.size() - 1);
            if (order.status == 2) {
                moveCar(car, car.startLat + (from.lat - car.startLat) * part, car.startLon + (from.lon - car.startLon) * part);
            } else if (order.status == 3) {
                moveCar(car, from.lat, from.lon);
            } else if (order.status == 4) {
                moveCar(car, from.lat + (to.lat - from.lat) * part, from.lon + (to.lon - from.lon) * part);
            }
        }
    }

    /** Moves the order to a status from the given moment on (a test's advance, time, a cancel). */
    private void setStatus(Order order, int status, long since) {
        order.status = status;
        order.stageStart = since;
        Point pickup = order.path.get(0);
        if (status == 2) {
            ensureCars(pickup.lat, pickup.lon);
            order.car = nearestFreeCar(pickup.lat, pickup.lon);
            order.car.order = order;
            order.car.startLat = order.car.lat;
            order.car.startLon = order.car.lon;
        } else if ((status == 1 || status == CANCELLED) && order.car != null) {
            if (status == 1) {
                moveCar(order.car, order.path.get(order.path.size() - 1).lat, order.path.get(order.path.size() - 1).lon);
            }
            order.car.order = null;
        }
        // searching lasts half a minute, from shortly before the order's time; waiting a minute;
        // driving as long as the way takes
        order.stageMillis = status == 8 ? MINUTE / 2 + Math.max(0, order.timeOn.getTime() - since - 10 * MINUTE)
                : status == 2 && order.car != null ? Math.max(MINUTE, driveMillis(Catalog.km(order.car.lat, order.car.lon, pickup.lat, pickup.lon)))
                : status == 4 ? Math.max(MINUTE, driveMillis(order.km)) : MINUTE;
        Message message = new Message();
        message.id = nextId();
        message.sent = new Date();
        message.text = order.car != null && status == 2
                ? statusText(order) + ": " + carName(order.car) + ", " + order.car.regNum + ", водитель " + order.car.driver
                : "Заказ № " + order.id + ": " + statusText(order);
        message.receiver = order.owner.client != null && order.owner.client.phone != null ? "8" + order.owner.client.phone : order.owner.login;
        order.messages.add(message);
        messages.put(message.id, message);
    }

    /** For a test: the next status now. */
    synchronized int advance(long orderId) {
        Order order = orders.get(orderId);
        tick(order);
        int index = STEPS.indexOf(order.status);
        if (index >= 0 && order.status != 1) {
            setStatus(order, STEPS.get(index + 1), System.currentTimeMillis());
        }
        return order.status;
    }

    private static String statusText(Order order) {
        switch (order.status) {
            case 8:
                return order.distributeNow ? "Поиск машины" : "Заказ принят";
            case 2:
                return "Машина в пути";
            case 3:
                return "Машина ожидает";
            case 4:
                return "Клиент в машине";
            case 1:
                return "Заказ выполнен";
            default:
                return "Заказ отменён";
        }
    }

    /** History's OrderProgress: "1" active, "2" finished, "3" cancelled. */
    private static String progress(Order order) {
        return order.status == 1 ? "2" : order.status == CANCELLED ? "3" : "1";
    }

    // ---- cars

    /** Keeps at least four free cars within 3 km of the point, placing new ones nearby. */
    private void ensureCars(double lat, double lon) {
        List<String[]> models = catalog.rows("car");
        for (int free = freeCars(lat, lon).size(); free < 4; free++) {
            Car car = new Car();
            String[] model = models.get(cars.size() % models.size());
            car.driverId = nextId();
            car.brand = model[0];
            car.model = model[1];
            car.color = model[2];
            car.driver = model[3];
            String letters = "АВЕКМНОРСТХ";
            car.regNum = letters.charAt(random.nextInt(11)) + " " + (100 + random.nextInt(900)) + " "
                    + letters.charAt(random.nextInt(11)) + letters.charAt(random.nextInt(11)) + " 78";
            double km = 0.4 + 2 * random.nextDouble();
            double angle = 2 * Math.PI * random.nextDouble();
            car.lat = Math.round((lat + km * Math.cos(angle) / 111.2) * 1e6) / 1e6;
            car.lon = Math.round((lon + km * Math.sin(angle) / (111.2 * Math.cos(Math.toRadians(lat)))) * 1e6) / 1e6;
            car.direction = random.nextInt(360);
            cars.add(car);
        }
    }

    private List<Car> freeCars(double lat, double lon) {
        List<Car> free = new ArrayList<>();
        for (Car car : cars) {
            if (car.order == null && Catalog.km(lat, lon, car.lat, car.lon) < 3) {
                free.add(car);
            }
        }
        free.sort(Comparator.comparingDouble(car -> Catalog.km(lat, lon, car.lat, car.lon)));
        return free;
    }

    private Car nearestFreeCar(double lat, double lon) {
        ensureCars(lat, lon);
        return freeCars(lat, lon).get(0);
    }

    private static void moveCar(Car car, double lat, double lon) {
        if (lat != car.lat || lon != car.lon) {
            car.direction = Catalog.bearing(car.lat, car.lon, lat, lon);
        }
        car.lat = Math.round(lat * 1e6) / 1e6;
        car.lon = Math.round(lon * 1e6) / 1e6;
    }

    private static Xml carItem(Car car) {
        return new Xml("Transport").attr("Brand", car.brand).attr("Model", car.model).attr("Color", car.color)
                .attr("RegNum", car.regNum).attr("Driver", car.driver).attr("DriverId", car.driverId).attr("Lat", car.lat)
                .attr("Lon", car.lon).attr("Direction", car.direction).attr("Speed", car.order == null ? 0 : CAR_KMH)
                .attr("Status", car.order == null ? 0 : 1);
    }

    private static String carName(Car car) {
        return car.color + " " + car.brand + " " + car.model;
    }

    private static long driveMillis(double km) {
        return Math.round(km / CAR_KMH * 3_600_000);
    }

    /** A time of day that the app reads as minutes to go: 7 minutes is "00:07:00.000". */
    private static String jamsTime(long millis) {
        long minutes = (millis + MINUTE - 1) / MINUTE;
        return String.format(Locale.ROOT, "%02d:%02d:00.000", minutes / 60, minutes % 60);
    }

    private static String zone() {
        return new SimpleDateFormat("Z", Locale.ROOT).format(new Date());
    }

    // ---- accounts, clients, cards

    private Account newAccount(String login, Client client) {
        Account account = new Account();
        account.userId = nextId();
        account.login = login;
        account.password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
        account.client = client;
        accounts.put(account.userId, account);
        logins.put(login, account);
        return account;
    }

    private Client newClient(String phone) {
        Client client = new Client();
        client.phone = phone;
        client.cardNumber = 700_000 + nextId();
        client.account = newAccount("8" + phone, client);
        return client;
    }

    /** A corporate client of the data (stubs/data/clients.txt) by login, made at its first login; or null. */
    private Account corporateAccount(String login) {
        String[] row = catalog.row("corp", String.valueOf(login));
        if (row == null) {
            return null;
        }
        Client client = new Client();
        client.orgName = row[2];
        client.name = row[3];
        client.phone = row[4].isEmpty() ? null : row[4];
        client.org = row[5].equals("1");
        client.cardNumber = 700_000 + nextId();
        client.account = newAccount(login, client);
        client.account.password = row[1];
        return client.account;
    }

    private Client clientByCard(String cardNumber) {
        for (Client client : clients.values()) {
            if (String.valueOf(client.cardNumber).equals(cardNumber)) {
                return client;
            }
        }
        throw new Fail("3", "Клиент не найден");
    }

    private Client client(Request r) {
        Client client = account(r).client;
        if (client == null) {
            throw new Fail("3", "Клиент не найден");
        }
        return client;
    }

    /** A request without UserId gets 4, so that the app logs in and sends it again. */
    private static Account account(Request r) {
        if (r.account == null) {
            throw new Fail("4", "Пользователь не найден");
        }
        return r.account;
    }

    private void sendSmsCode(String phone) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        StubServer.log("SMS code for 8" + phone + ": " + code);
    }

    private Binding binding(Account account, String id) {
        for (Binding binding : bindings.getOrDefault(account.userId, List.of())) {
            if (binding.id.equals(id)) {
                return binding;
            }
        }
        return null;
    }

    // ---- for tests (through StubServer)

    synchronized String smsCode(String phone) {
        return smsCodes.get(phone10(phone));
    }

    synchronized void forgetLogins() {
        for (Account account : accounts.values()) {
            account.loggedIn = false;
        }
        sessions.clear();
    }

    synchronized void forgetSessions() {
        sessions.clear();
    }

    synchronized String appToken(long userId) {
        return accounts.get(userId).appToken;
    }

    synchronized long lastMessageId(long orderId) {
        List<Message> list = orders.get(orderId).messages;
        return list.get(list.size() - 1).id;
    }

    synchronized boolean confirmed(long messageId) {
        return messages.get(messageId).confirmed != null;
    }

    synchronized long lastOperationId() {
        return payments.isEmpty() ? 0 : new ArrayList<>(payments.keySet()).get(payments.size() - 1);
    }

    /** The bank says the payment went through (a card payment, or the check charge of a binding). */
    synchronized void markPaid(long operationId) {
        Payment payment = payments.get(operationId);
        payment.paid = true;
        if (payment.order != null) {
            payment.order.paid = true;
        } else if (!payment.bind && payment.owner.client != null) {
            // a deposit tops up the bonus balance
            payment.owner.client.balls = payment.owner.client.balls.add(new BigDecimal(payment.sum));
        }
    }

    /** The bank says the card of a binding operation (ElCardBind) is bound. */
    synchronized void makeBinding(long operationId) {
        Payment payment = payments.get(operationId);
        payment.paid = true;
        Binding binding = new Binding();
        binding.id = "binding-" + operationId;
        binding.maskedPan = String.format(Locale.ROOT, "4276%02d******%04d", operationId % 100, operationId % 10000);
        binding.expiry = "203012";
        bindings.computeIfAbsent(payment.owner.userId, id -> new ArrayList<>()).add(binding);
    }

    // ---- helpers

    private Order order(Request r) {
        Order order = orders.get(r.number("OrderId"));
        if (order == null || order.owner != account(r)) {
            throw new Fail("3", "Заказ не найден");
        }
        tick(order);
        return order;
    }

    private List<Order> ordersOf(Account account) {
        List<Order> own = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.owner == account) {
                tick(order);
                own.add(order);
            }
        }
        return own;
    }

    /** The Path's points in OrderInPath order: a house, an institution, or (ObjectId 1) a point on the map. */
    private List<Point> path(Request r) {
        List<Map<String, String>> raw = new ArrayList<>(r.pathPoints);
        raw.sort(Comparator.comparingInt(p -> Integer.parseInt(p.get("OrderInPath"))));
        List<Point> path = new ArrayList<>();
        for (Map<String, String> attributes : raw) {
            Point point = new Point();
            String objectId = attributes.getOrDefault("ObjectId", "0");
            if (attributes.containsKey("InstitutionId")) {
                point.institution = catalog.institution(attributes.get("InstitutionId"));
                if (point.institution == null) {
                    throw new Fail("3", "Адрес не найден");
                }
                point.house = point.institution.house;
                point.lat = point.institution.lat;
                point.lon = point.institution.lon;
            }
            if (objectId.equals("1")) {
                point.lat = Double.parseDouble(attributes.get("Lat"));
                point.lon = Double.parseDouble(attributes.get("Long"));
            } else if (!objectId.equals("0")) {
                point.house = house(objectId);
                point.lat = point.house.lat;
                point.lon = point.house.lon;
            }
            path.add(point);
        }
        if (path.isEmpty()) {
            throw new Fail("3", "Не указан адрес подачи");
        }
        return path;
    }

    private Point housePoint(House house) {
        Point point = new Point();
        point.house = house;
        point.lat = house.lat;
        point.lon = house.lon;
        return point;
    }

    private House house(String id) {
        House house = catalog.houses.get(id);
        if (house == null) {
            throw new Fail("3", "Адрес не найден");
        }
        return house;
    }

    private Tariff tariff(String id) {
        Tariff tariff = catalog.tariff(String.valueOf(id));
        if (tariff == null) {
            throw new Fail("3", "Тариф не найден");
        }
        return tariff;
    }

    private String payMethodName(String id) {
        String[] method = catalog.row("paymethod", String.valueOf(id));
        String[] mix = catalog.row("mixpay", String.valueOf(id));
        return method != null ? method[1] : mix != null ? mix[1] : null;
    }

    /** The path's length in km, to 0.1 km. */
    private static double km(List<Point> path) {
        double km = 0;
        for (int i = 1; i < path.size(); i++) {
            km += Catalog.km(path.get(i - 1).lat, path.get(i - 1).lon, path.get(i).lat, path.get(i).lon);
        }
        return round1(km);
    }

    private String orderText(List<Point> path, Tariff tariff, double km, long cost) {
        StringBuilder text = new StringBuilder();
        for (Point point : path) {
            text.append(text.length() == 0 ? "" : " — ").append(point.institution != null ? point.institution.name
                    : point.house != null ? point.house.street.name + ", " + point.house.number : label(point.lat, point.lon));
        }
        return text + ". " + tariff.name + ", " + km + " км, " + cost + " ₽";
    }

    /** A point on the map is named after a house within 300 m. */
    private String label(double lat, double lon) {
        House house = catalog.housesNear(lat, lon).get(0);
        return Catalog.km(lat, lon, house.lat, house.lon) <= 0.3 ? house.street.name + ", " + house.number : "Точка на карте";
    }

    private static List<String> ids(String list) {
        return list == null ? List.of() : Arrays.asList(list.split(";"));
    }

    private static double round1(double value) {
        return Math.round(value * 10) / 10.0;
    }

    /** Last 10 digits of a phone, or null if it has fewer. */
    static String phone10(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return digits.length() < 10 ? null : digits.substring(digits.length() - 10);
    }

    private static String phone(String phone) {
        if (phone10(phone) == null) {
            throw new Fail("3", "Неверный номер телефона");
        }
        return phone10(phone);
    }

    private static String time(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(date);
    }

    /** The app's order time: "2024-05-01T14:30:00+03:00". */
    private static Date parseTime(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).parse(text);
        } catch (ParseException e) {
            throw new Fail("3", "Неверное время заказа");
        }
    }

    private long nextId() {
        return ++lastId;
    }
}
