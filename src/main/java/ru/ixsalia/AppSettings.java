/*
 * Stores app settings and per-account data, mostly in Hawk. Most Hawk keys are a fixed prefix
 * followed by the current user key, so setCurrentUserKey changes which account every such getter
 * and setter uses. A few values are global: language, first-load flag, home buttons, the template
 * id list and the list of account keys. The FCM token, the QR hint flag and the legacy-login flags
 * are kept in the default SharedPreferences instead. Hawk has to be built before any static
 * accessor runs, and constructing an AppSettings does that.
 */
package ru.ixsalia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.annimon.stream.Stream;
import com.google.android.gms.maps.model.LatLng;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.ixsalia.cards.PaymentType;
import ru.ixsalia.home.HomeSettingsFragment;
import ru.ixsalia.home.HomeSettingsFragment.HomeButtonItem;
import ru.ixsalia.map.AbstractMapFragment;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderTemplate;

@SuppressWarnings("FieldCanBeLocal")
public class AppSettings {

    /**
     * Both constants are Hawk key names, not values; getDefaultUser and getDefaultPassword read
     * them without a fallback, so they return null until something was stored.
     */
    public static final String DEFAULT_PASSWORD = "def_password";

    public static final String DEFAULT_USER = "def_user";

    /**
     * Key read from the default SharedPreferences, not Hawk; any stored string makes hasLegacyApp
     * return true.
     */
    public static final String LEGACY_APP_LOGIN_SETTING_NAME = "APP_LOGIN";

    /**
     * Hawk key holding the current account key. Per-account keys append its value to their prefix,
     * and when it is unset it reads as an empty string, so the bare prefix is used.
     */
    public static final String userKey = "USER_KEY";

    /**
     * Second account key; among the methods here, only getTempUserId reads per-account data
     * through it.
     */
    public static final String userKeyTemp = "USER_KEY_TEMP";

    public static final String userBonus = "USER_BONUS";

    public static final String template = "TEMPLATE";

    /**
     * A single list of template order ids shared by every account, although each template itself
     * is stored under a per-account key.
     */
    public static final String listOrderId = "LIST_ORDER_ID";

    public static final String isTemp = "IS_TEMP";

    public static final String isFirstLoad = "IS_FIRST_LOAD";

    /**
     * Global list of account keys built by addListUserKey, which skips duplicates.
     */
    public static final String listUserKey = "LIST_USER_KEYS";

    public static final String language = "LANGUAGE";
    public static final String SHOULD_REFRESH_HISTORY = "refresh_history";

    /**
     * Global key: the home button layout is not kept per account.
     */
    private static final String HOME_BUTTONS = "HOME_BUTTONS";

    /**
     * DEFAULT_PAYMENT_CARD_ID and DEFAULT_PAYMENT_TYPE are prefixes; the current user key is
     * appended each time they are used.
     */
    private static final String DEFAULT_PAYMENT_CARD_ID = "DEFAULT_PAYMENT_CARD_ID";

    private static final String DEFAULT_PAYMENT_TYPE = "DEFAULT_PAYMENT_TYPE";

    /**
     * FCM_TOKEN and SHOW_QR_PAYMENT_HINT are keys in the default SharedPreferences rather than in
     * Hawk.
     */
    private static final String FCM_TOKEN = "FCM_TOKEN";

    private static final String LEGACY_UPDATE_WARNING_SHOWN = "LEGACY_UPDATE_WARNING_SHOWN";

    private static final String SHOW_QR_PAYMENT_HINT = "SHOW_QR_PAYMENT_HINT";

    private final Context mContext;

    /**
     * Building Hawk here lets the static Hawk accessors run afterwards; later instances skip the
     * build because initHawk checks isBuilt first.
     */
    public AppSettings(Context context) {
        mContext = context;
        initHawk();
    }

    public void initHawk() {
        if (!hawkIsBuild()) {
            Hawk.init(mContext).build();
        }
    }

    /**
     * Removes Hawk data for all accounts, including the current account key and the account list;
     * values held in the default SharedPreferences are outside Hawk.
     */
    public static void clearAll() {
        Hawk.deleteAll();
    }

    public static String getFcmToken(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString(FCM_TOKEN, null);
    }

    public static void setFcmToken(Context context, String fcmToken) {

        // commit writes synchronously, so the token is on disk before this returns; putting null
        // removes the key, as SharedPreferences treats it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(FCM_TOKEN, fcmToken)
                .commit();
    }

    /**
     * Defaults to true, so the hint shows until setShowQrPaymentHint stores false.
     */
    public static boolean getShowQrPaymentHint(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SHOW_QR_PAYMENT_HINT, true);
    }

    public static void setShowQrPaymentHint(Context context, boolean showQrPaymentHint) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(SHOW_QR_PAYMENT_HINT, showQrPaymentHint)
                .commit();
    }

    /**
     * True while any string is stored under the legacy login key; setLegacyUpdateWarningShown
     * removes that key, so afterwards this returns false.
     */
    public boolean hasLegacyApp() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(LEGACY_APP_LOGIN_SETTING_NAME, null) != null;
    }

    public boolean getLegacyUpdateWarningShown() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(LEGACY_UPDATE_WARNING_SHOWN, false);
    }

    /**
     * Removing the legacy login and setting the shown flag happen in one commit, so both change
     * together.
     */
    public void setLegacyUpdateWarningShown() {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .remove(LEGACY_APP_LOGIN_SETTING_NAME)
                .putBoolean(LEGACY_UPDATE_WARNING_SHOWN, true)
                .commit();
    }

    /**
     * With no saved list the five default items are returned, with HISTORY and FAVORITES disabled
     * and the wheel chair item first and enabled.
     */
    public static List<HomeButtonItem> getHomeButtons() {
        HomeButtonItem wheelChairButton = new HomeButtonItem(true, HomeSettingsFragment.HomeButton.WHEEL_CHAIR);

        List<HomeButtonItem> buttons = Hawk.get(HOME_BUTTONS, Arrays.asList(
                wheelChairButton,
                new HomeButtonItem(true, HomeSettingsFragment.HomeButton.QUICK_ORDER),
                new HomeButtonItem(false, HomeSettingsFragment.HomeButton.HISTORY),
                new HomeButtonItem(true, HomeSettingsFragment.HomeButton.TEMPLATES),
                new HomeButtonItem(false, HomeSettingsFragment.HomeButton.FAVORITES)));

        if (!Stream.of(buttons).anyMatch(item -> item.getType() == HomeSettingsFragment.HomeButton.WHEEL_CHAIR)) { // insert wheel chair button if the saved list lacks it
            // Only a saved list can reach this, because the default list already holds the wheel
            // chair item; the inserted item is enabled and is not saved until setHomeButtons is
            // called.
            buttons.add(0, wheelChairButton);
        }

        return buttons;
    }

    public static void setHomeButtons(List<HomeButtonItem> buttons) {
        Hawk.put(HOME_BUTTONS, buttons);
    }

    public static String getDefaultPaymentCardId() {
        // Null when no card was chosen for the current account.
        return Hawk.get(DEFAULT_PAYMENT_CARD_ID + getCurrentUserKey(), null);
    }

    public static void setDefaultPaymentCardId(String cardId) {
        Hawk.put(DEFAULT_PAYMENT_CARD_ID + getCurrentUserKey(), cardId);
    }

    public static PaymentType getDefaultPaymentType() {
        // An account that never chose a type gets CASH.
        return Hawk.get(DEFAULT_PAYMENT_TYPE + getCurrentUserKey(), PaymentType.CASH);
    }

    public static void setDefaultPaymentType(PaymentType paymentType) {
        Hawk.put(DEFAULT_PAYMENT_TYPE + getCurrentUserKey(), paymentType);
    }

    public static ArrayList<ClientAddress> getFavoriteAddresses() {
        // The default is a new empty list, so a caller can add to the result and pass it back to
        // setFavoriteAddresses.
        return Hawk.get("favoriteAddresses" + getCurrentUserKey(), new ArrayList<>());
    }

    public static void setFavoriteAddresses(ArrayList<ClientAddress> addresses) {
        Hawk.put("favoriteAddresses" + getCurrentUserKey(), addresses);
    }

    /**
     * Appends without checking for duplicates; isFavorite tells whether the address is already
     * stored.
     */
    public static void addFavoriteAddress(ClientAddress address) {
        ArrayList<ClientAddress> addresses = getFavoriteAddresses();
        addresses.add(address);
        setFavoriteAddresses(addresses);
    }

    /**
     * Reads the whole list, removes every match and writes the whole list back under the current
     * account key.
     */
    public static void removeFavoriteAddress(ClientAddress address) {
        ArrayList<ClientAddress> addresses = getFavoriteAddresses();
        for (int i = 0; i < addresses.size(); i++) {
            // && binds tighter than ||, so an entry matches when its home object id equals the
            // given non-empty one, or when its institution id equals the given non-empty one. An
            // address whose ids are both empty matches nothing.
            if (addresses.get(i).getHomeObjId().equals(address.getHomeObjId()) && !address.getHomeObjId().isEmpty() ||
                    !address.getInstitutionInfo().getInstId().isEmpty() && addresses.get(i).getInstitutionInfo().getInstId().equals(address.getInstitutionInfo().getInstId())) {//удаляем все совпадения
                addresses.remove(i);
                // Step back so the element shifted into slot i is also checked; otherwise the
                // second of two adjacent matches would be skipped.
                i--;
            }
        }
        setFavoriteAddresses(addresses);
    }

    /**
     * Uses the same match rule as removeFavoriteAddress and returns at the first match.
     */
    public static boolean isFavorite(ClientAddress address) {
        for (ClientAddress item : getFavoriteAddresses()) {
            if (item.getHomeObjId().equals(address.getHomeObjId()) && !address.getHomeObjId().isEmpty()
                    || !address.getInstitutionInfo().getInstId().isEmpty() &&
                    item.getInstitutionInfo().getInstId().equals(address.getInstitutionInfo().getInstId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies fields of a server response into the current account's keys, so the current user key
     * must be set first. Every field is optional. A value whose conversion throws, such as a
     * UserId that is not a number, is skipped and the value stored earlier stays.
     */
    public static void saveAsHashMap(HashMap response) {
        if (response.containsKey("UserId")) {
            try {
                AppSettings.setUserId(Long.valueOf(response.get("UserId").toString()));
            } catch (Exception ex) {
            }
        }

        if (response.containsKey("CardNumber")) {
            try {
                // The string form is stored first, so a card number that is not a long still keeps
                // it; only the numeric form is skipped.
                String cardNumber = response.get("CardNumber").toString();
                AppSettings.setCardNumberString(cardNumber);
                AppSettings.setCardNumber(Long.valueOf(cardNumber));
            } catch (Exception ex) {
            }
        }

        if (response.containsKey("CardTypeId")) {
            try {
                AppSettings.setCardTypeId(Long.valueOf(response.get("CardTypeId").toString()));
            } catch (Exception ex) {
            }
        }

        if (response.containsKey("OutCardTypeStr")) {
            try {
                AppSettings.setCardTypeName(response.get("OutCardTypeStr").toString());
            } catch (Exception ex) {
            }
        }

        if (response.containsKey("ClientName")) {
            try {
                AppSettings.setClientName(response.get("ClientName").toString());
            } catch (Exception ex) {
            }
        }

        // Written after ClientName and to the same key, so when both are present OutClientName
        // wins.
        if (response.containsKey("OutClientName")) {
            try {
                AppSettings.setClientName(response.get("OutClientName").toString());
            } catch (Exception ex) {
            }
        }

        if (response.containsKey("Addr")) {
            try {
                AppSettings.setAddr(response.get("Addr").toString());
            } catch (Exception ex) {
            }
        }

        if (response.containsKey("OrgName")) {
            try {
                AppSettings.setOrgName(response.get("OrgName").toString());
            } catch (Exception ex) {
            }
        }

        if (response.containsKey("User")) {
            try {
                AppSettings.setUser(response.get("User").toString());
            } catch (Exception ex) {
            }
        }

        if (response.containsKey("Password")) {
            try {
                AppSettings.setPassword(response.get("Password").toString());
            } catch (Exception ex) {
            }
        }

        // Runs even when both flags are missing from the response; then nothing is written.
        saveAccountType(getCurrentUserKey(), response.get("IsAgent"), response.get("IsOrgClient"));
    }

    /**
     * Same rule as the static form, but for the given account key instead of the current one.
     */
    public void saveAccountType(String userKey, HashMap response) {
        saveAccountType(userKey,
                response.get("IsAgent"),
                response.get("IsOrgClient")
        );
    }

    /**
     * Only ever sets a flag to true and never clears one. IsAgent is checked first, so a response
     * with both flags set marks the account as agent only. Values are compared by their text, so a
     * string "1" or an Integer 1 counts.
     */
    private static void saveAccountType(String userKey, Object isAgent, Object isOrgClient) {
        if (isAgent != null && "1".equals(isAgent.toString())) {
            setIsAgent(userKey, true);
        } else if (isOrgClient != null && "1".equals(isOrgClient.toString())) {
            setIsOrgClient(userKey, true);
        }
    }

    public boolean hawkIsBuild() {
        return Hawk.isBuilt();
    }

    public static void setAddr(String addr) {
        Hawk.put("Addr" + getCurrentUserKey(), addr);
    }

    public String getAddr() {
        return Hawk.get("Addr" + getCurrentUserKey(), "");
    }

    public static void setClientName(String clientName) {
        Hawk.put("ClientName" + getCurrentUserKey(), clientName);
    }

    public static String getClientName() {
        return Hawk.get("ClientName" + getCurrentUserKey(), "");
    }

    /**
     * Writes the same key as setClientName; getOutClientName and getClientName(String) both read
     * that key.
     */
    public static void setOutClientName(String outClientName) {
        Hawk.put("ClientName" + getCurrentUserKey(), outClientName);
    }

    public static String getOutClientName() {
        return AppSettings.getOutClientName(AppSettings.getCurrentUserKey());
    }

    public static String getOutClientName(String currentUserKey) {
        return Hawk.get("ClientName" + currentUserKey, "");
    }

    public static String getClientName(String currentUserKey) {
        return Hawk.get("ClientName" + currentUserKey, "");
    }

    public static void setPassword(String password) {
        Hawk.put("Password" + getCurrentUserKey(), password);
    }

    public static void setPassword(String userKey, String password) {
        Hawk.put("Password" + userKey, password);
    }

    public static String getPassword() {
        return Hawk.get("Password" + getCurrentUserKey(), "");
    }

    public static void setSMSConfirmed(boolean status) {
        Hawk.put("SMSConfirmed" + getCurrentUserKey(), status);
    }

    public boolean getSMSConfirmed() {
        return Hawk.get("SMSConfirmed" + getCurrentUserKey(), false);
    }

    public static void setUser(String user) {
        Hawk.put("User" + getCurrentUserKey(), user);
    }

    public static void setUser(String userKey, String user) {
        Hawk.put("User" + userKey, user);
    }

    public static String getUser() {
        return Hawk.get("User" + getCurrentUserKey(), "");
    }

    public static String getUser(String userKey) {
        return Hawk.get("User" + userKey, "");
    }

    public static void setOrgName(String orgName) {
        Hawk.put("OrgName" + getCurrentUserKey(), orgName);
    }

    public static String getOrgName() {
        return Hawk.get("OrgName" + getCurrentUserKey(), "");
    }

    public static String getOrgName(String userKey) {
        return Hawk.get("OrgName" + userKey, "");
    }

    public static void setPhone(String phone) {
        Hawk.put("Phone" + getCurrentUserKey(), phone);
    }

    public static String getPhone() {
        return Hawk.get("Phone" + getCurrentUserKey(), "");
    }

    public static String getPhone(String userKey) {
        return Hawk.get("Phone" + userKey, "");
    }

    public static void setCardNumber(long cardNumberInt) {
        Hawk.put("CardNumber" + getCurrentUserKey(), cardNumberInt);
    }

    public static void setCardNumberString(String cardNumberString) {
        Hawk.put("CardNumberString" + getCurrentUserKey(), cardNumberString);
    }

    public static String getCardNumber() {
        return getCardNumber(getCurrentUserKey());
    }

    /**
     * A non-empty stored string wins. Otherwise the numeric form is padded with leading zeros to
     * eight digits, so 12345 becomes 00012345. A number with eight or more digits is kept as it
     * is, and 0 or no value gives an empty string.
     */
    public static String getCardNumber(String userKey) {
        String cardNumberString = Hawk.get("CardNumberString" + userKey, null);

        if (TextUtils.isEmpty(cardNumberString)) {
            long cardNumberInt = Hawk.get("CardNumber" + userKey, 0L);
            if (cardNumberInt == 0) {
                cardNumberString = "";
            } else {
                StringBuilder s = new StringBuilder(cardNumberInt + "");
                while (s.length() < 8) {
                    s.insert(0, "0");
                }

                cardNumberString = s.toString();
            }
        }

        return cardNumberString;
    }

    public static void setCardTypeId(long cardType) {
        Hawk.put("CardTypeId" + getCurrentUserKey(), cardType);
    }

    public static void setCardTypeName(String cardTypeName) {
        Hawk.put("OutCardTypeStr" + getCurrentUserKey(), cardTypeName);
    }

    public static String getCardTypeName() {
        return Hawk.get("OutCardTypeStr" + getCurrentUserKey(), "");
    }

    public static void setCardTypeId(String userKey, long cardType) {
        Hawk.put("CardTypeId" + userKey, cardType);
    }

    public static long getCardTypeId() {
        return Hawk.get("CardTypeId" + getCurrentUserKey(), 0L);
    }

    public static void setUserId(long userId) {
        Hawk.put("UserId" + getCurrentUserKey(), userId);
    }

    public static long getUserId() {
        return Hawk.get("UserId" + getCurrentUserKey(), 0L);
    }

    /**
     * Reads the user id stored under the key set by setTempUserKey, not under the current account
     * key.
     */
    public static long getTempUserId() {
        return Hawk.get("UserId" + getUserKeyTemp(), 0L);
    }

    public static long getUserId(String userKey) {
        return Hawk.get("UserId" + userKey, 0L);
    }

    public static void setSessionId(long value) {
        Hawk.put("SessionId" + getCurrentUserKey(), value);
    }

    public static long getSessionId() {
        return Hawk.get("SessionId" + getCurrentUserKey(), 0L);
    }

    public void setStreetId(long value) {
        Hawk.put("StreetObjectId" + getCurrentUserKey(), value);
    }

    public long getStreetId() {
        return Hawk.get("StreetObjectId" + getCurrentUserKey(), 0L);
    }

    public static void setIsOrgClient(boolean isOrgClient) {
        Hawk.put("IsOrgClient" + getCurrentUserKey(), isOrgClient);
    }

    public static void setIsOrgClient(String currentUserKey, boolean isOrgClient) {
        Hawk.put("IsOrgClient" + currentUserKey, isOrgClient);
    }

    public static boolean getIsOrgClient() {
        return getIsOrgClient(AppSettings.getCurrentUserKey());
    }

    public static boolean getIsOrgClient(String currentUserKey) {
        return Hawk.get("IsOrgClient" + currentUserKey, false);
    }

    public static void setIsAgent(boolean isAgent) {
        Hawk.put("IsAgent" + getCurrentUserKey(), isAgent);
    }

    public static void setIsAgent(String currentUserKey, boolean isAgent) {
        Hawk.put("IsAgent" + currentUserKey, isAgent);
    }

    public static boolean getIsAgent() {
        return getIsAgent(AppSettings.getCurrentUserKey());
    }

    public static boolean getIsAgent(String currentUserKey) {
        return Hawk.get("IsAgent" + currentUserKey, false);
    }


    public void setLocation(LatLng location) {
        Hawk.put("location" + getCurrentUserKey(), location);
    }

    public LatLng getLocation() {
        // Falls back to the map's default location when the current account has none stored.
        return Hawk.get("location" + getCurrentUserKey(), AbstractMapFragment.DEFAULT_LOCATION);
    }

    /**
     * The id is appended to the list before the template is stored. An id already listed is not
     * appended again.
     */
    public static void setTemplate(OrderTemplate orderTemplate) {
        AppSettings.addListOrderId(orderTemplate.getOrderId());
        // The key joins TEMPLATE, the order id and the current user key, so one order id can hold
        // a separate template for each account.
        Hawk.put(AppSettings.template + orderTemplate.getOrderId() + AppSettings.getCurrentUserKey(), orderTemplate);
    }

    public static OrderTemplate getTemplate(String orderId) {
        // A missing template comes back as a new empty OrderTemplate, not null.
        return Hawk.get(AppSettings.template + orderId + AppSettings.getCurrentUserKey(), new OrderTemplate());
    }

    public static void deleteTemplate(String orderId) {
        Hawk.delete(AppSettings.template + orderId + AppSettings.getCurrentUserKey());
        // The id list is global, so the id is removed for every account even though only the
        // current account's template was deleted.
        ArrayList<String> listOrderId = AppSettings.getListOrderId();
        listOrderId.remove(orderId);
        Hawk.put(AppSettings.listOrderId, listOrderId);
    }


    public static void addListOrderId(String orderId) {
        ArrayList<String> listOrderId = AppSettings.getListOrderId();
        if (!listOrderId.contains(orderId)) {
            listOrderId.add(orderId);
        }
        // The list is written back even when the id was already present.
        Hawk.put(AppSettings.listOrderId, listOrderId);
    }

    public static ArrayList<String> getListOrderId() {
        return Hawk.get(AppSettings.listOrderId, new ArrayList<String>());
    }

    public static String getDeviceId(Context context) {
        // Reads the platform's ANDROID_ID secure setting; no account data is involved.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCurrentUserKey() {
        // Empty string when no account has been selected yet.
        return Hawk.get(userKey, "");
    }

    public static String getUserBonus() {
        // Bonus is stored as text and reads as 0 when nothing is stored for the account.
        return Hawk.get(userBonus + AppSettings.getCurrentUserKey(), "0");
    }

    public static String getUserBonus(String currentUserKey) {
        return Hawk.get(userBonus + currentUserKey, "0");
    }

    public static void setUserBonus(String userBonus) {
        Hawk.put(AppSettings.userBonus + AppSettings.getCurrentUserKey(), userBonus);
    }

    /**
     * Nothing is copied: after this, every per-account getter and setter works on the new
     * account's values.
     */
    public static void setCurrentUserKey(String key) {
        Hawk.put(userKey, key);
    }

    public static void setTempUserKey(String key) {
        Hawk.put(userKeyTemp, key);
    }

    public static String getUserKeyTemp() {
        return Hawk.get(AppSettings.userKeyTemp, "");
    }

    public static boolean getIsFirstLoad() {
        return Hawk.get(isFirstLoad, true);
    }

    public static void setIsFirstLoad(Boolean value) {
        Hawk.put(isFirstLoad, value);
    }

    public static ArrayList<String> getListUserKey() {
        return Hawk.get(listUserKey, new ArrayList<String>());
    }

    public static void setIsTemp(boolean value) {
        Hawk.put(AppSettings.isTemp, value);
    }

    public static boolean getIsTemp() {
        return Hawk.get(AppSettings.isTemp, false);
    }

    public static void setLanguage(String languageName) {
        Hawk.put(language, languageName);
    }

    public static String getLanguage() {
        // Value returned when no language has been chosen.
        return Hawk.get(language, "Русский");
    }

    public static void setDefaultUser(String user) {
        Hawk.put(DEFAULT_USER, user);
    }

    public static String getDefaultUser() {
        return Hawk.get(DEFAULT_USER);
    }

    public static void setDefaultPassword(String password) {
        Hawk.put(DEFAULT_PASSWORD, password);
    }

    public static String getDefaultPassword() {
        return Hawk.get(DEFAULT_PASSWORD);
    }


    public static void addListUserKey(String newUserKey) {
        ArrayList<String> listUserKey = AppSettings.getListUserKey();
        if (!listUserKey.contains(newUserKey))
            listUserKey.add(newUserKey);
        Hawk.put(AppSettings.listUserKey, listUserKey);
    }

    /**
     * Scans account keys in list order and returns the first whose stored login equals the given
     * one, or null if none does. An account with no stored login reads as an empty string.
     */
    public static String findUserKeyByLogin(String userLogin) {
        ArrayList<String> listUserKey = AppSettings.getListUserKey();

        for (String userKey : listUserKey) {
            String login = AppSettings.getUser(userKey);

            if (login != null && login.equals(userLogin))
                return userKey;
        }

        return null;
    }

    public static void removeUserKey(String userKey) {
        ArrayList<String> listUserKey = AppSettings.getListUserKey();
        listUserKey.remove(userKey);
        Hawk.put(AppSettings.listUserKey, listUserKey);
        // The first remaining key becomes current whichever key was current before; when no key is
        // left, the current key is not changed.
        if (listUserKey.size() > 0) {
            setCurrentUserKey(listUserKey.get(0));
        }
    }

    /**
     * False until setShouldRefreshHistory stores true; the flag is global, not per account.
     */
    public static boolean isRefreshHistory() {
        return Hawk.get(SHOULD_REFRESH_HISTORY, false);
    }

    public static void setShouldRefreshHistory(boolean value) {
        Hawk.put(SHOULD_REFRESH_HISTORY, value);
    }

}
