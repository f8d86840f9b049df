/*
 * Builds a trip order on one screen, from route points, time, tariff, extra options and payment
 * method, shows the server's price and pickup estimate, and submits the order. On start a chain of
 * requests runs in a fixed order: tariffs, then payment methods (and saved cards when online
 * payment exists), then equipment for the chosen tariff, and only then are the list rows, headers
 * and defaults built. The list contents live in the index-aligned groupData and childData, and the
 * values sent to the server live in the four slots of createOrderParameters; every change removes
 * and re-inserts at the same index so positions stay fixed. After each change the price is
 * requested again: the nearest car for a one-point route, full order info otherwise. Creating an
 * order gets a next order number and then sends the order; an online-pay answer first opens a card
 * form and verifies the payment before the order counts as created.
 */
package ru.ixsalia.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.IntPair;
import com.annimon.stream.Objects;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ru.ixsalia.Analytics;
import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.cards.PaymentWebActivity;
import ru.ixsalia.adapters.RvPathAdapter;
import ru.ixsalia.adapters.ScrollDisabledExpandableList;
import ru.ixsalia.adapters.SetupOrderListAdapter;
import ru.ixsalia.cards.BoundedBankCard;
import ru.ixsalia.cards.NotBoundedBankCard;
import ru.ixsalia.cards.PaymentCard;
import ru.ixsalia.cards.PaymentType;
import ru.ixsalia.commands.CreateOrderRequest;
import ru.ixsalia.commands.GetDiscountCardTypesRequest;
import ru.ixsalia.commands.GetDiscountCardTypesRequest.CardType;
import ru.ixsalia.commands.GetEquipmentListRequest;
import ru.ixsalia.commands.GetMixPayMethodsRequest;
import ru.ixsalia.commands.GetMixPayMethodsRequest.MixPayMethod;
import ru.ixsalia.commands.GetNearTransportRequest;
import ru.ixsalia.commands.GetNextOrderNumberRequest;
import ru.ixsalia.commands.GetOrderInfoRequest;
import ru.ixsalia.commands.GetPayMethodsRequest;
import ru.ixsalia.commands.GetPayMethodsRequest.PayMethod;
import ru.ixsalia.commands.GetTariffsRequest;
import ru.ixsalia.commands.cards.BeginCardPayRequest;
import ru.ixsalia.commands.cards.GetCardBindingsRequest;
import ru.ixsalia.commands.cards.VerifyCardPayRequest;
import ru.ixsalia.dialogs.OrderCreatedDialog;
import ru.ixsalia.dialogs.OrderWithConfirmationCreatedDialog;
import ru.ixsalia.dialogs.TaxometrOrderDialog;
import ru.ixsalia.interfaces.DragDropHelper.OnStartDragListener;
import ru.ixsalia.interfaces.DragDropHelper.SimpleItemTouchHelperCallback;
import ru.ixsalia.interfaces.SetupCBPressedListener;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderPathPoint;
import ru.ixsalia.structures.OrderTemplate;
import ru.ixsalia.structures.Tariff;
import ru.ixsalia.structures.TemplateUtils;
import ru.ixsalia.structures.TransportInfo;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Screen that collects order settings and submits the order; it also receives route edits from the
 * path adapter, date and time picks, option check presses and drag starts through the interfaces
 * it implements.
 */
@SuppressWarnings("unchecked")
public class SetupOrderActivity extends BaseActivity implements RvPathAdapter.OnItemListener,
        TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, View.OnClickListener, SetupCBPressedListener, OnStartDragListener {

    /**
     * Type tags stored under TYPE_KEY in header and child rows; each equals its group index plus
     * one, which setGroupData relies on when it writes "" + (x + 1), so group 0 gets TYPE_TIME "1"
     * and group 3 gets TYPE_PAYMENT "4".
     */
    public static final String TYPE_TIME = "1";
    public static final String TYPE_TARIFF = "2";
    public static final String TYPE_OPTION = "3";
    public static final String TYPE_PAYMENT = "4";
    public static final String TYPE_MIX_PAYMENT = "5";
    /**
     * Check state of an option row, kept as a string under CHECKED_KEY and compared with equals,
     * never as a boolean.
     */
    public static final String CHECKED = "1";
    public static final String UNCHECKED = "0";
    /**
     * Group positions shared by groupData, childData and the first four slots of
     * createOrderParameters; MIX_PAYMENT_GROUP is only looked at by the group click listener.
     */
    public static final int TIME_GROUP = 0;
    public static final int TARIFF_GROUP = 1;
    public static final int OPTIONS_GROUP = 2;
    public static final int PAYMENT_GROUP = 3;
    public static final int MIX_PAYMENT_GROUP = 4;
    /**
     * Keys of the row maps; TEXT_KEY and the literal "text" are the same key and both spellings
     * are used.
     */
    public static final String TYPE_KEY = "type";
    public static final String TEXT_KEY = "text";
    public static final String TEXT_DETAILS_KEY = "text_details";
    public static final String ID_KEY = "id";
    public static final String NAME_KEY = "name";
    public static final String GROUP_TEXT_KEY = "group_text";
    public static final String CHECKED_KEY = "checked";
    public static final String OPTION_ID_KEY = "option_id";
    /**
     * Child positions in the time group, in the order setTimeChildData builds them; MIN_20 to
     * MIN_60 also pick the minutes setOrderTime adds, and NOW is passed to setOrderPay as plain
     * index 0, the first payment row.
     */
    public static final int NOW = 0;
    public static final int MIN_20 = 1;
    public static final int MIN_40 = 2;
    public static final int MIN_60 = 3;
    public static final int CUSTOM_TIME = 4;
    /**
     * Payment method id that getTariffPayMethods expands into one row per saved card plus one
     * unbound card; its presence in payMethodsFull makes getPaymentMethods load cards first.
     */
    public static final String ONLINE_PAYMENT_ID = "4";
    /**
     * Request codes told apart in onActivityResult.
     */
    private static final int REQUEST_CODE_EDIT = 0;
    private static final int REQUEST_CODE_ADD = 1;
    private static final int REQUEST_CODE_REG = 2;
    private static final int REQUEST_CODE_PICK_CONTACT = 100;
    private static final int REQUEST_CODE_PAY = 200;
    private static final int REQUEST_CODE_MIX_PAY = 300;
    /**
     * Value of the "code" field in a create-order response that leads to the passenger phone
     * message.
     */
    public static final String INVALID_PHONE_NUMBER = "18";

    /**
     * Instance used only for getSMSConfirmed; the other settings are read through static
     * AppSettings calls.
     */
    private AppSettings appSettings;

    public RvPathAdapter rvPathAdapter;

    private View vAddAddress;
    private TextView tvAddAddressHint;
    private TextView tvAddAddress;
    public RecyclerView rvPoints;
    private NestedScrollView svScroll;
    private Toolbar toolbar;

    private SwipeRefreshLayout swipeRefreshLayout;
    private Button btnCreateOrder;
    private LinearLayout llPopup;
    private View vOrderInfo;
    private View llsetupAddCheck;

    private View vComment;
    private View vReceiptEmail;

    private Switch cbPass;

    private Switch cbComment;

    private Switch cbReceiptEmail;

    private EditText etSetUpPhone;

    private ImageView ivPickContact;

    private EditText etSetUpComment;

    private EditText etReceiptEmail;

    private ScrollDisabledExpandableList list;


    private RelativeLayout rlSetUpContent;

    /**
     * Price of the current route. updateOrderInfo resets it to zero and a successful getOrderInfo
     * sets it from Cost; while it is zero the mix payment row is not offered, and createOrder
     * splits it for a mix payment.
     */
    private BigDecimal orderPrice = BigDecimal.ZERO;

    private TextView tvOrderPrice;


    private View vOrderDuration;

    private TextView tvOrderDuration;

    private View vQuickOrderProgress;
    private ProgressBar pbCreatingOrder;

    /**
     * Header row per group (type, text and optional details under TEXT_DETAILS_KEY) and, per
     * group, the list of child rows; both are indexed by the group constants.
     */
    private ArrayList<Map<String, Object>> groupData = new ArrayList<>();
    private ArrayList<ArrayList<Map<String, Object>>> childData = new ArrayList<>();

    /**
     * Holds the screen's request subscriptions so onDestroy can drop them together.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();


    /**
     * One single-entry map per tariff, tariff id to name, in the same order as tariffs; the tariff
     * click handler uses the child position as an index into tariffs.
     */
    private List<HashMap<String, Object>> tariffChildData = new ArrayList<>();
    /**
     * Equipment rows from the server, each with id, name and price.
     */
    private List<HashMap<String, Object>> equipmentChildData = new ArrayList<>();
    /**
     * Payment methods of the chosen tariff after card expansion, possibly ending with
     * mixPayPlaceholder; refreshPayMethodChildData turns them into the payment group's rows.
     */
    private List<PayMethod> payMethods = new ArrayList<>();

    private View llSetupCheck;

    private String[] groupFrom = new String[]{"group"};
    private int[] groupTo = new int[]{R.id.tvSetupHeader};
    private String[] childFrom = new String[]{"group"};
    private int[] childTo = new int[]{R.id.tvSetupHeader};
    /**
     * Picked date as month (0-based), day and year, kept between onDateSet and onTimeSet.
     */
    private int[] pickedDate = new int[3];
    /**
     * Route points in order, index 0 being the pickup point; the path adapter is built over this
     * list.
     */
    private ArrayList<ClientAddress> items = new ArrayList<>();
    private ClientAddress startAddress = new ClientAddress();
    /**
     * Four slots read when pricing and creating the order: time (null means now, otherwise a map
     * with TimeOn), tariff (id), options (unused map) and payment (id and optional option_id).
     */
    private List<Map<String, Object>> createOrderParameters = new ArrayList<>();
    /**
     * Position in items that the address editor's result replaces.
     */
    private int EditedIndex = 0;
    /**
     * Sent as Discounts only when not empty.
     */
    private String discountsString = "";
    /**
     * Id of the last created order; used to verify a card payment and to build a template.
     */
    private String currentOrderId = "";
    /**
     * Fields of the last create-order response, replaced as a whole on each onNext; verifyCardPay
     * reuses them after the payment.
     */
    private HashMap<String, Object> createOrderOutputs = new HashMap<>();
    /**
     * False for the first equipment load, which builds all list data; true after a tariff change,
     * which rebuilds only the time and option rows.
     */
    private boolean updateEquip;


    private String typeGeoId = "";
    private String geoId;
    private boolean openact;
    private boolean openSearchAuto = false;
    /**
     * Time of the last option press, used by the debounce in onCheckBoxPressed; it starts at
     * screen creation, so a press in the first 1.5 s is delayed.
     */
    private Long lastCbDate = System.currentTimeMillis();
    /**
     * One fixed instance so removeCallbacks can cancel a pending delayed recalculation.
     */
    private final Runnable trailingOrderInfoUpdate = this::updateOrderInfo;
    /**
     * Kept from beginCardPay because its operation and bank order ids are needed to verify the
     * payment when the form returns.
     */
    private BeginCardPayRequest.Response cardPayResponse;

    /**
     * All tariffs from the server, in the order shown in the tariff group.
     */
    private List<Tariff> tariffs = new ArrayList<>();
    /**
     * Every payment method the server offered, before filtering by tariff.
     */
    private List<PayMethod> payMethodsFull = new ArrayList<>();
    /**
     * Mix payment methods cached per tariff id; a missing key means not loaded yet, an empty list
     * means none.
     */
    private Map<String, List<MixPayMethod>> mixPayMethods = new HashMap<>();


    /**
     * Saved cards followed by one unbound card, used to expand the online payment method.
     */
    private List<PaymentCard> onlinePayOptions = new ArrayList<>();

    /**
     * Order template from the "data" extra; when set, its route, phone, comment, tariff, payment
     * and options are applied.
     */
    private OrderTemplate recreateOrder;

    private ItemTouchHelper mItemTouchHelper;

    /**
     * Chosen discount card type; a default type is not sent to the server.
     */
    private GetDiscountCardTypesRequest.CardType discountCardType;

    /**
     * Checked option ids to names, filled by createOrder and saved by createTemplate.
     */
    private Map<String, String> selectedEquipment = new HashMap<>();

    /**
     * Pending order info request, cancelled at the start of each updateOrderInfo so an older
     * answer cannot overwrite a newer one.
     */
    private Subscription orderInfoSubscription;

    /**
     * Uses the default locale and time zone; the Z pattern gives offsets such as +0300, which
     * setOrderTime turns into +03:00.
     */
    private final SimpleDateFormat orderTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Mix payment choice returned by MixPayActivity; null until the first choice, and passed back
     * when the activity is opened again.
     */
    private GetMixPayMethodsRequest.MixPayMethod selectedMixPayMethod;
    private GetPayMethodsRequest.PayMethod selectedMixPayPrimaryMethod;
    private GetPayMethodsRequest.PayMethod selectedMixPaySecondaryMethod;

    /**
     * Parts of the mix payment, in money or in percent as selectedMixPayMethod.isPercent says.
     */
    private int mixPayPrimary;
    private int mixPaySecondary;

    /**
     * Pseudo payment method added to payMethods as the mix payment row; it is found and removed by
     * equals.
     */
    private final PayMethod mixPayPlaceholder = new PayMethod("MIX_PAY",
            "Смешанная оплата");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById in setupToolBar and setupView.
        setContentView(R.layout.activity_setup_order);
        appSettings = new AppSettings(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);

        // Template is read early so getTariffs and initDefaultOrder can see it.
        if (getIntent().hasExtra("data"))
            recreateOrder = (OrderTemplate) getIntent().getSerializableExtra("data");

        // Views are looked up here; onItemsChanged below needs tvAddAddress and btnCreateOrder
        // from setupView.
        setupToolBar();
        setupView();

        // A start address from the caller replaces the route, with an optional destination as the
        // second point.
        if (getIntent().hasExtra("address")) {
            startAddress = (ClientAddress) getIntent().getSerializableExtra("address");
            items.clear();
            items.add(startAddress);
            if (getIntent().hasExtra("to_address")) {
                ClientAddress to = (ClientAddress) getIntent().getSerializableExtra("to_address");
                items.add(to);
            }
            onItemsChanged();
        }

        // Progress stays shown until the first equipment load succeeds in getEquipement.
        showCreateProgress();

        // Starts the request chain that ends in the list data being built.
        getTariffs();
        // Child clicks are dispatched by group; the groups other than options are collapsed after
        // the choice.
        list.setOnChildClickListener((parent, v, groupPosition, childPosition, rowId) -> {

            if (groupPosition == TIME_GROUP) {
                if (childPosition == CUSTOM_TIME) {
                    showDateDialog();
                } else {
                    choosePredefinedTime(childPosition);
                }
            }
            // Changing the tariff rebuilds payment rows, restores the previous payment if the new
            // tariff still has it, reloads options and time choices and recalculates the price.
            if (groupPosition == TARIFF_GROUP) {
                ((TextView) getViewByPosition(groupPosition, list).findViewById(R.id.tvSetupText))
                        .setText(childData.get(groupPosition).get(childPosition).get("text").toString());
                groupData.remove(TARIFF_GROUP);
                Map<String, Object> data = new HashMap<>();
                data.put(TYPE_KEY, TYPE_TARIFF);
                data.put(TEXT_KEY, childData.get(groupPosition).get(childPosition).get("text").toString());
                groupData.add(TARIFF_GROUP, data);

                // The child position doubles as an index into tariffs because tariffChildData was
                // built from tariffs in the same order.
                Tariff selectedTariff = this.tariffs.get(childPosition);

                payMethods = getTariffPayMethods(selectedTariff);
                refreshPayMethodChildData();
                // The header is first set to the first method, if the tariff has any, so it is never
                // left showing a method the new tariff lacks. It is overwritten below when the
                // previous id is found.
                if (!payMethods.isEmpty()) {
                    groupData.get(PAYMENT_GROUP).put("text", childData.get(PAYMENT_GROUP).get(0).get("text").toString());
                }
                adapter.notifyDataSetChanged();

                // Stores the id; for a tariff that only allows the nearest time this also forces
                // the time to now.
                setTariffId(selectedTariff.getId());

                // Example: previous payment id "2" found at row 1 gives a header of row 1 and
                // setOrderPay(1); an id the new tariff lacks falls back to row 0.
                if (!payMethods.isEmpty()) {
                    Map<String, Object> currentPayment = createOrderParameters.get(PAYMENT_GROUP);
                    String prevId = null;
                    if (currentPayment != null) {
                        prevId = Objects.toString(currentPayment.get("id"), null);
                    }
                    if (prevId != null) {
                        String prevIdFinal = prevId;
                        Optional<IntPair<GetPayMethodsRequest.PayMethod>> payIdx =
                                Stream.of(payMethods)
                                        .findIndexed((i, m) -> m.getId().equals(prevIdFinal));
                        if (payIdx.isPresent()) {
                            int idx = payIdx.get().getFirst();
                            groupData.remove(PAYMENT_GROUP);
                            Map<String, Object> dat = new HashMap<>();
                            dat.put(TYPE_KEY, TYPE_PAYMENT);
                            dat.put("text", childData.get(PAYMENT_GROUP).get(idx).get("text").toString());
                            groupData.add(PAYMENT_GROUP, dat);
                            // NOW is 0 here, so this selects the first payment row.
                            setOrderPay(idx);
                        } else {
                            setOrderPay(NOW);
                        }
                    } else {
                        setOrderPay(NOW);
                    }
                }
                // With updateEquip set, getEquipement keeps options checked by id instead of
                // rebuilding every group.
                updateEquip = true;
                getEquipement();
                updateOrderInfo();
            }
            // The row's stored state is inverted, so a press on a checked row passes false.
            if (groupPosition == OPTIONS_GROUP) {
                onCheckBoxPressed(!CHECKED.equals(childData.get(groupPosition).get(childPosition).get(CHECKED_KEY).toString()), childPosition);
            }
            if (groupPosition == PAYMENT_GROUP) {
                String id = childData.get(PAYMENT_GROUP).get(childPosition).get(ID_KEY).toString();
                // The mix row opens MixPayActivity with every tariff method except the
                // placeholder, and with the previous split when one was chosen; the result arrives
                // under REQUEST_CODE_MIX_PAY.
                if (mixPayPlaceholder.getId().equals(id)) {
                    startActivityForResult(selectedMixPayMethod == null
                                    ? MixPayActivity.getCallingIntent(this, orderPrice,
                                    Stream.of(payMethods).filterNot(m -> m.equals(mixPayPlaceholder)).toList(),
                                    mixPayMethods.get(getTariffId()))
                                    : MixPayActivity.getCallingIntent(this, orderPrice,
                                    Stream.of(payMethods).filterNot(m -> m.equals(mixPayPlaceholder)).toList(),
                                    mixPayMethods.get(getTariffId()), selectedMixPayPrimaryMethod,
                                    selectedMixPaySecondaryMethod, selectedMixPayMethod, mixPayPrimary, mixPaySecondary),
                            REQUEST_CODE_MIX_PAY);
                } else {
                    ((TextView) getViewByPosition(groupPosition, list).findViewById(R.id.tvSetupText))
                            .setText(childData.get(groupPosition).get(childPosition).get("text").toString());
                    groupData.remove(PAYMENT_GROUP);
                    Map<String, Object> data = new HashMap<>();
                    data.put(TYPE_KEY, TYPE_PAYMENT);
                    data.put(TEXT_KEY, childData.get(groupPosition).get(childPosition).get("text").toString());
                    groupData.add(PAYMENT_GROUP, data);
                    adapter.notifyDataSetChanged();
                    setOrderPay(childPosition);
                    updateOrderInfo();
                }
            }
            // Options stay open so several can be toggled; a collapse failure is only logged.
            if (groupPosition != OPTIONS_GROUP) {
                try {
                    list.collapseGroup(groupPosition);
                } catch (Exception e) {
                    Timber.e(e, "SetupOrder");
                }
            }
            // False lets the list handle the click as well.
            return false;
        });

        // Only one group is open at a time: opening one collapses all others.
        list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                for (int x = 0; x < groupData.size(); x++) {
                    if (x != groupPosition) {
                        list.collapseGroup(x);
                    }
                }

            }
        });
        // Returning true consumes the click, so a group with no rows or one row never expands; for
        // example a tariff group with one tariff stays closed.
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                if (groupPosition == MIX_PAYMENT_GROUP) {
                    return false;
                }
                return childData.get(groupPosition) == null || childData.get(groupPosition).size() < 2;
            }
        });


        // The passenger phone block is shown only while this switch is on; its number is sent with
        // the user's own in createOrder.
        cbPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    llsetupAddCheck.setVisibility(View.VISIBLE);
                } else {
                    llsetupAddCheck.setVisibility(View.GONE);
                }
            }
        });

        cbComment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vComment.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // The receipt e-mail field is validated in createOrder only while this switch is on.
        cbReceiptEmail.setOnCheckedChangeListener((buttonView, isChecked) ->
                vReceiptEmail.setVisibility(isChecked ? View.VISIBLE : View.GONE));


        LinearLayoutManager layoutManager = new LinearLayoutManager(rvPoints.getContext());

        rvPoints.setLayoutManager(layoutManager);

        // The adapter calls back pointDeleted, pointMoved, pointEdited and onStartDrag on this
        // screen.
        rvPathAdapter = new RvPathAdapter(this, getApplicationContext(), items, rvPoints);

        rvPoints.setAdapter(rvPathAdapter);

        // Drag and swipe are handled by the shared callback over the adapter; onSwiped only
        // delegates.
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(rvPathAdapter) {
                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        super.onSwiped(viewHolder, direction);
                    }
                };
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(rvPoints);

        // Template data is applied last because it calls rvPathAdapter.notifyDataSetChanged, and
        // the adapter exists only from the lines above.
        if (recreateOrder != null) {
            setupTemplateStaticData();
        }

    }

    @Override
    protected void onDestroy() {
        // Requests still in flight are dropped, so their callbacks never touch a destroyed screen.
        compositeSubscription.unsubscribe();
        super.onDestroy();
    }

    /**
     * Sets one of the fixed time choices: header text, TimeOn slot (null for now) and a new price.
     */
    private void choosePredefinedTime(int option) {
        // Before setGroupData the list has no adapter and the call does nothing; this happens when
        // setTariffId runs from getTariffs.
        if (list.getAdapter() != null) {
            ((TextView) getViewByPosition(TIME_GROUP, list).findViewById(R.id.tvSetupText))
                    .setText(childData.get(TIME_GROUP).get(option).get(TEXT_KEY).toString());
            groupData.remove(TIME_GROUP);
            Map<String, Object> data = new HashMap<>();
            data.put(TYPE_KEY, TYPE_TIME);
            data.put(TEXT_KEY, childData.get(TIME_GROUP).get(option).get(TEXT_KEY).toString());
            groupData.add(TIME_GROUP, data);
            adapter.notifyDataSetChanged();
            // The offset is counted from the current time, so "in 20 minutes" means now plus 20
            // minutes.
            setOrderTime(new Date(), option);
            updateOrderInfo();
        }
    }

    private void setupTemplateStaticData() {

        // Template points are appended after any address the intent supplied.
        items.addAll(recreateOrder.getPoints());
        onItemsChanged();
        rvPathAdapter.notifyDataSetChanged();

        // A stored passenger phone or comment also turns on its switch so the field is visible.
        if (!TextUtils.isEmpty(recreateOrder.getClientPhone())) {
            cbPass.setChecked(true);
            etSetUpPhone.setText(recreateOrder.getClientPhone());
        }

        if (!TextUtils.isEmpty(recreateOrder.getComment())) {
            cbComment.setChecked(true);
            etSetUpComment.setText(recreateOrder.getComment());
        }
    }

    /**
     * Label of the add-point row follows the route length: no points asks for the start, one for
     * the destination, more for another address.
     */
    private void onItemsChanged() {
        @StringRes int addPointTitleRes;
        if (items.isEmpty()) {
            addPointTitleRes = R.string.setup_order_add_from;
        } else if (items.size() == 1) {
            addPointTitleRes = R.string.setup_order_add_where;
        } else {
            addPointTitleRes = R.string.setup_order_add_address;
        }
        tvAddAddress.setText(addPointTitleRes);
        // The hint shows only with exactly one point.
        tvAddAddressHint.setVisibility(items.size() == 1 ? View.VISIBLE : View.INVISIBLE);
        // An order needs at least one point.
        btnCreateOrder.setEnabled(items.size() > 0);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Drag is started from the adapter's handle through the helper attached in onCreate.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onCheckBoxPressed(boolean checked, int childPosition) {
        ((TextView) getViewByPosition(OPTIONS_GROUP, list).findViewById(R.id.tvSetupText))
                .setText("Опции");
        // The new state is written into the row so the next getOrderInfo or createOrder sends it.
        childData.get(OPTIONS_GROUP).get(childPosition).put(CHECKED_KEY, checked ? CHECKED : UNCHECKED);
        adapter.notifyDataSetChanged();
        Long sinceLastPress = System.currentTimeMillis() - lastCbDate;
        lastCbDate = System.currentTimeMillis();
        // Rapid toggles are debounced. A press recalculates at once only if at least 1500 ms have
        // passed since the previous press, and every press restarts the window. A press inside the
        // window (or within 1.5 s of the screen opening) recalculates 1500 ms after the last one.
        list.removeCallbacks(trailingOrderInfoUpdate);
        if (sinceLastPress >= 1500) {
            updateOrderInfo();
        } else {
            list.postDelayed(trailingOrderInfoUpdate, 1500);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the add-address row is routed through this listener.
        if (view.getId() == R.id.vAddAddress) {
            AddPoint();
        }
    }

    @Override
    public void pointDeleted() {
        // Route lengths 0, 1 and 2+ use different price requests and labels, so both are
        // refreshed.
        rvPathAdapter.notifyDataSetChanged();
        updateOrderInfo();
        onItemsChanged();
    }

    @Override
    public void pointMoved() {
        rvPathAdapter.notifyDataSetChanged();
        updateOrderInfo();
        onItemsChanged();
    }

    @Override
    public void pointEdited(int idx) {
        Intent intent;
        // Any exception, such as getTariffId on an empty tariff slot, ends in a connection toast
        // instead of opening the editor.
        try {
            intent = new Intent(SetupOrderActivity.this, InputAddressActivity.class);
            intent.putExtra("edit", true);
            intent.putExtra("address", items.get(idx));
            intent.putExtra("TariffId", getTariffId());

            // The first point is titled as the start, every other as a destination.
            final String addressTitle = getString(
                    idx == 0 ? R.string.address_title_from : R.string.address_title_to);
            intent.putExtra("AddressTitle", addressTitle);
            // Remembered so the REQUEST_CODE_EDIT result replaces the right point.
            EditedIndex = idx;
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Проверьте ваше соединение с интернетом", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Card form result: success with a stored response verifies the payment; anything else
        // shows the declined dialog, which closes the screen.
        if (requestCode == REQUEST_CODE_PAY) {
            if (resultCode == Activity.RESULT_OK) {
                if (cardPayResponse != null) {
                    verifyCardPay(Long.valueOf(currentOrderId),
                            cardPayResponse.getOperationId(),
                            cardPayResponse.getBankOrderId());
                } else {
                    showPaymentErrorDialog();
                }
            } else {
                showPaymentErrorDialog();
            }
        } else if (requestCode == REQUEST_CODE_MIX_PAY) {
            // Stores the split and shows it in the payment header, for example "(30%)" and "(70%)"
            // for a percent method or amounts with the currency for a money one.
            if (resultCode == Activity.RESULT_OK) {
                selectedMixPayPrimaryMethod =
                        (GetPayMethodsRequest.PayMethod) data
                                .getSerializableExtra("KEY_PRIMARY_PAY_METHOD");
                selectedMixPaySecondaryMethod =
                        (GetPayMethodsRequest.PayMethod) data
                                .getSerializableExtra("KEY_SECONDARY_PAY_METHOD");
                selectedMixPayMethod =
                        (GetMixPayMethodsRequest.MixPayMethod) data
                                .getSerializableExtra("KEY_MIX_PAY_METHOD");
                mixPayPrimary = data.getIntExtra("KEY_PRIMARY_MONEY", 0);
                mixPaySecondary = data.getIntExtra("KEY_SECONDARY_MONEY", 0);

                String unit = selectedMixPayMethod.isPercent()
                        ? "%" : getString(R.string.common_rub);
                String text = String.format(Locale.getDefault(), "%s: %s (%d%s), %s (%d%s)",
                        "Смешанная оплата",
                        selectedMixPayPrimaryMethod.getFullName(),
                        mixPayPrimary,
                        unit,
                        selectedMixPaySecondaryMethod.getFullName(),
                        mixPaySecondary,
                        unit);

                groupData.remove(PAYMENT_GROUP);
                Map<String, Object> paymentHeader = new HashMap<>();
                paymentHeader.put(TYPE_KEY, TYPE_PAYMENT);
                paymentHeader.put("text", text);
                groupData.add(PAYMENT_GROUP, paymentHeader);
                adapter.notifyDataSetChanged();
                // The payment slot holds only the placeholder id, with no option id; createOrder
                // and getOrderInfo turn it into the chosen mix method.
                createOrderParameters.remove(PAYMENT_GROUP);
                HashMap<String, Object> newParams = new HashMap<>();
                newParams.put(ID_KEY, mixPayPlaceholder.getId());
                createOrderParameters.add(PAYMENT_GROUP, newParams);
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == REQUEST_CODE_EDIT) {
            // The price is recalculated even when the editor returned no address.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("address")) {
                    ClientAddress addr = (ClientAddress) data.getSerializableExtra("address");
                    // Replaces the point whose position pointEdited stored.
                    items.set(EditedIndex, addr);
                    rvPathAdapter.notifyDataSetChanged();
                } else Toast.makeText(this, "адрес отсутствует", Toast.LENGTH_SHORT).show();
                updateOrderInfo();
            }

        } else if (requestCode == REQUEST_CODE_ADD) {
            // A result without an address still triggers a new price.
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("address")) {
                    ClientAddress addr = (ClientAddress) data.getSerializableExtra("address");
                    items.add(addr);
                    onItemsChanged();
                    rvPathAdapter.notifyDataSetChanged();
                }
                updateOrderInfo();
            }
        } else if (requestCode == REQUEST_CODE_REG) {
            // After SMS confirmation the order is created at once.
            if (resultCode == Activity.RESULT_OK) {
                createOrder();
            }
        } else if (requestCode == REQUEST_CODE_PICK_CONTACT) {
            // Reads the number of the picked contact; every path that does not reach setText falls
            // through to the error dialog.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri contactUri = data.getData();
                if (contactUri != null) {
                    String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER};
                    try (Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null)) {
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int phoneColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                if (phoneColumn > -1) {
                                    String numberWithFormat = cursor.getString(phoneColumn);
                                    if (!TextUtils.isEmpty(numberWithFormat)) {
                                        // Spaces, parentheses and hyphens are stripped, so "+1
                                        // (234) 56-7" becomes "+1234567".
                                        String number = numberWithFormat.replaceAll("\\s|\\(|\\)|-", "");
                                        if (!TextUtils.isEmpty(number)) {
                                            etSetUpPhone.setText(number);
                                            // Return skips the error dialog; the cursor is still
                                            // closed by the try-with-resources.
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Shown when the contact, cursor, column or number is missing.
                new AlertDialog.Builder(this)
                        .setMessage("Не удалось получить контактные данные.")
                        .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }

    }

    private void showPaymentErrorDialog() {
        // Uses the generic declined message.
        showPaymentErrorDialog(getString(R.string.order_details_screen_payment_declined_message));
    }

    private void showPaymentErrorDialog(@NonNull String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.order_details_screen_payment_declined_title)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        // Closing the dialog in any way ends the screen.
        builder.setOnDismissListener(dialog -> finish());
        builder.show();
        hideCreateProgress();
    }

    /**
     * Opens the address editor for a new point; the result is appended under REQUEST_CODE_ADD.
     */
    private void AddPoint() {
        Intent intent;
        try {
            intent = new Intent(SetupOrderActivity.this, InputAddressActivity.class);
            intent.putExtra("edit", true);
            intent.putExtra("TariffId", getTariffId());

            // The first point is titled as the start, later ones as destinations.
            final String addressTitle = getString(items.size() == 0 ? R.string.address_title_from
                    : R.string.address_title_to);
            intent.putExtra("AddressTitle", addressTitle);
            startActivityForResult(intent, REQUEST_CODE_ADD);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Проверьте ваше соединение с интернетом", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends one header per child group and then builds the adapter; it expects groupData to be
     * empty and childData to be filled by setChildData first.
     */
    private void setGroupData() {
        for (int x = 0; x < childData.size(); x++) {
            Map<String, Object> temp = new HashMap<>();
            // Headers take their text from the first row, preferring GROUP_TEXT_KEY; an empty
            // group gets an empty text, and the options group always gets a fixed label.
            if (x != OPTIONS_GROUP) {
                if (childData.get(x) != null && !childData.get(x).isEmpty()) {
                    // Group 0 gives "1", matching TYPE_TIME, and group 3 gives "4", matching
                    // TYPE_PAYMENT.
                    temp.put(TYPE_KEY, "" + (x + 1));
                    temp.put(TEXT_KEY,
                            childData.get(x).get(0).containsKey(GROUP_TEXT_KEY)
                                    ? childData.get(x).get(0)
                                    .get(GROUP_TEXT_KEY).toString()
                                    : childData.get(x).get(0).get("text").toString());
                } else {
                    temp.put(TYPE_KEY, "" + (x + 1));
                    temp.put(TEXT_KEY, "");
                }
            } else {
                temp.put(TYPE_KEY, TYPE_OPTION);
                temp.put(TEXT_KEY, "Не выбрано");
            }
            groupData.add(temp);
        }

        // The adapter reports option check presses back through onCheckBoxPressed.
        adapter = new SetupOrderListAdapter(this, groupData, R.layout.setup_order_group,
                groupFrom, groupTo, childData, R.layout.setup_order_item1, childFrom, childTo);
        adapter.setupCBListener(this);
        list.setAdapter(adapter);
        list.setChildDivider(getResources().getDrawable(R.drawable.divider));
        try {
            // A failed measure is only logged; the list keeps its old height.
            setListViewHeightBasedOnChildren(list);
        } catch (Exception e) {
            Log.d("MINE", "я вылетел на setListViewHeightBasedOnChildren");
        }
        // Replaces the listener set in setupView, so from here on the scroll parent may take over
        // touches on the list.
        list.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Defaults are applied only after the adapter exists, since they update headers and call
        // setOrderPay.
        initDefaultOrder();
    }

    /**
     * Null until setGroupData; every notifyDataSetChanged call assumes it exists.
     */
    private SetupOrderListAdapter adapter;

    /**
     * Appends child groups in the order time, tariff, options, payment; the positions of the added
     * lists must match the group constants.
     */
    private void setChildData(Tariff selectedTariff) {
        // Time rows replace group 0 if childData already has groups, otherwise they become group
        // 0.
        setTimeChildData(selectedTariff);

        ArrayList<Map<String, Object>> child;

        child = new ArrayList<>();
        if (tariffChildData != null) {
            for (Map<String, Object> it : tariffChildData) {
                Map<String, Object> temp = new HashMap<>();
                temp.put(TYPE_KEY, TYPE_TARIFF);
                // Each tariff map has one entry, so its first key is the id and its value the
                // name.
                temp.put(TEXT_KEY, it.get(it.keySet().toArray()[0].toString()).toString());
                temp.put(ID_KEY, it.keySet().toArray()[0].toString());
                child.add(temp);
            }
            childData.add(child);
        }

        if (equipmentChildData != null && !equipmentChildData.isEmpty()) {
            child = new ArrayList<>();
            for (Map<String, Object> it : equipmentChildData) {
                Map<String, Object> temp = new HashMap<>();
                temp.put(TYPE_KEY, TYPE_OPTION);
                temp.put(CHECKED_KEY, UNCHECKED);
                temp.put(ID_KEY, it.get(ID_KEY).toString());
                String name = it.get(NAME_KEY).toString();
                temp.put(NAME_KEY, name);
                // The price is cut to an integer, so "150.7" shows as 150.
                temp.put(TEXT_KEY, name + " ("
                        + ((int) Double.parseDouble(it.get("price").toString())) + " ₽)");
                child.add(temp);
            }
            // The options group is always added, empty when there is no equipment, so the payment
            // group stays at index 3.
            childData.add(child);
        } else {
            child = new ArrayList<>();
            childData.add(child);
        }

        child = new ArrayList<>();
        if (payMethods != null) {
            for (PayMethod it : payMethods) {
                Map<String, Object> temp = new HashMap<>();
                temp.put(TYPE_KEY, TYPE_PAYMENT);
                temp.put(TEXT_KEY, it.getFullName());
                temp.put(ID_KEY, it.getId());
                temp.put(OPTION_ID_KEY, it.getOptionId());
                child.add(temp);
            }
            childData.add(child);
        }
    }

    /**
     * pos is a flat list position; it matches a group index only while the groups above it are
     * collapsed.
     */
    public View getViewByPosition(int pos, ExpandableListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            // Off-screen positions get a view built by the adapter that is not part of the list.
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void setupView() {

        vQuickOrderProgress = findViewById(R.id.vQuickOrderProgress);
        swipeRefreshLayout = findViewById(R.id.swipe);

        // A quick order hides the form and shows only a progress view, since setTariffPayMethod
        // creates the order without user input.
        boolean isQuickOrder = isQuickOrder();

        if (isQuickOrder) {
            vQuickOrderProgress.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        }

        // Pulling to refresh recalculates the price; the price callbacks stop the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                updateOrderInfo();
            }
        });

        llSetupCheck = findViewById(R.id.llsetupCheck);
        pbCreatingOrder = findViewById(R.id.pb_creating_order);

        btnCreateOrder = findViewById(R.id.btnCreateOrder);
        btnCreateOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unconfirmed user goes through SMS confirmation first; a one-point route shows
                // the one-point dialog; otherwise the order is created.
                if (!appSettings.getSMSConfirmed()) {
                    Intent intent = new Intent(SetupOrderActivity.this, SMSConfirmationActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_REG);
                } else if (items.size() == 1) {
                    showTaxometrOrderDialog();
                } else {
                    createOrder();
                }
            }
        });
        llPopup = findViewById(R.id.llPopup);
        // The empty listener makes the popup consume taps so they do not reach views behind it.
        llPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        vOrderInfo = findViewById(R.id.vOrderInfo);
        llsetupAddCheck = findViewById(R.id.llsetupAddCheck);
        llsetupAddCheck.setVisibility(View.GONE);
        cbPass = findViewById(R.id.cbSetupAnother);
        cbComment = findViewById(R.id.cbSetupComment);
        vComment = findViewById(R.id.vComment);
        cbReceiptEmail = findViewById(R.id.cbReceiptEmail);
        vReceiptEmail = findViewById(R.id.vReceiptEmail);
        etSetUpPhone = findViewById(R.id.etSetUpPhone);
        svScroll = findViewById(R.id.svScroll);
        tvAddAddressHint = findViewById(R.id.tv_add_address_hint);
        vAddAddress = findViewById(R.id.vAddAddress);
        tvAddAddress = findViewById(R.id.tvAddAddress);
        vAddAddress.setOnClickListener(this);

        etSetUpPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });
        etSetUpComment = findViewById(R.id.etSetUpComment);
        etReceiptEmail = findViewById(R.id.etReceiptEmail);
        list = findViewById(R.id.elvSetup);
        rlSetUpContent = findViewById(R.id.rlSetUpContent);
        rlSetUpContent.setVisibility(View.VISIBLE);
        tvOrderPrice = findViewById(R.id.tvOrderPrice);
        vOrderDuration = findViewById(R.id.v_order_duration);
        tvOrderDuration = findViewById(R.id.tv_order_duration);
        ivPickContact = findViewById(R.id.iv_pick_contact);
        ivPickContact.setOnClickListener(v -> pickContact());

        rvPoints = findViewById(R.id.rvPoints);

        // Four slots, one per first four group constants; the time slot starts as null, meaning
        // now.
        for (int i = 0; i < 4; i++) {
            createOrderParameters.add(new HashMap<>());
        }
        createOrderParameters.remove(TIME_GROUP);
        createOrderParameters.add(TIME_GROUP, null);

        list.setParent(svScroll);
        // While touched, the list asks its parent not to intercept; setGroupData later replaces
        // this listener.
        list.setOnTouchListener((v, event) -> {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });
    }

    private void pickContact() {
        // Lets the user pick a phone entry; the number is read in onActivityResult under
        // REQUEST_CODE_PICK_CONTACT.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
    }

    private void setupToolBar() {
        setSupportActionBar(toolbar);
        // Up is handled by onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Настройка заказа");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * First link of the setup chain. The tariff from the template, or else the intent's TariffId,
     * is matched by id or Taxometr id, and index 0 is used when nothing matches. No tariffs closes
     * the screen after a warning. A non-"1" code or an error only shows a toast and stops the
     * chain.
     */
    private void getTariffs() {
        // Result is filled from onNext and checked only in onCompleted, so an empty result does
        // nothing.
        HashMap<String, Object> parameters = new HashMap<>();
        HashMap<String, Object> result = new HashMap<>();

        Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                if (!result.isEmpty()) {
                    if (result.get("code").equals("1")) {
                        tariffs = (List<Tariff>) result.get("tariffs");
                        if (tariffs != null && !tariffs.isEmpty()) {

                            // Example: template tariff "7" matching the third tariff by id or
                            // Taxometr id gives index 2; no match keeps index 0.
                            int tariffIdx = 0;
                            String templateTariff = null;
                            if (recreateOrder != null
                                    && recreateOrder.getTariffId() != null
                                    && recreateOrder.getTariffId().length() > 0) {
                                templateTariff = recreateOrder.getTariffId();
                            } else {
                                templateTariff = getIntent().getStringExtra("TariffId");
                            }
                            if (templateTariff != null) {
                                for (int i = 0; i < tariffs.size(); i++) {
                                    Tariff tariff = tariffs.get(i);
                                    if (tariff.getId().equals(templateTariff) ||
                                            tariff.getTaxometrTariffId().equals(templateTariff)) {
                                        tariffIdx = i;
                                        break;
                                    }
                                }
                            }

                            Tariff selectedTariff = tariffs.get(tariffIdx);
                            // Built in the order of tariffs, which the tariff click handler relies
                            // on.
                            List<HashMap<String, Object>> tariffForAdapter = new ArrayList<>();
                            for (Tariff t : tariffs) {
                                HashMap<String, Object> m = new HashMap<>();
                                m.put(t.getId(), t.getName());
                                tariffForAdapter.add(m);
                            }
                            tariffChildData = tariffForAdapter;

                            // The tariff slot is filled before the next requests run, since
                            // getTariffId reads it.
                            setTariffId(selectedTariff.getId());
                            // Payment methods and discount card types are requested side by side;
                            // only the payment chain continues the setup.
                            getPaymentMethods();
                            getDiscountCardTypes();
                        } else {
                            // With no tariffs the user is warned and the screen closes on dismiss.
                            AlertDialog dlg = new AlertDialog.Builder(SetupOrderActivity.this)
                                    .setMessage(R.string.no_tariffs_warning)
                                    .setPositiveButton(R.string.common_button_ok,
                                            (dialog, which) -> dialog.dismiss())
                                    .create();
                            dlg.setOnDismissListener(dialog -> finish());
                            dlg.show();
                        }
                    } else {
                        Toast.makeText(SetupOrderActivity.this,
                                "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT)
                                .show();
                    }

                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(SetupOrderActivity.this,
                        "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onNext(HashMap<String, Object> map) {
                result.putAll(map);
            }
        };

        parameters.clear();
        parameters.put("UserId", AppSettings.getUserId());
        parameters.put("SessionId", AppSettings.getSessionId());
        Subscription subs;
        subs = new GetTariffsRequest(parameters)
                .GetTariffsData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(subs);
    }


    public void setListViewHeightBasedOnChildren(ExpandableListView listView) {
        // Nothing is measured before setGroupData creates the adapter.
        if (adapter == null) {
            return;
        }

        // Width comes from the list, height is left free so each header reports its natural
        // height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        // The same view is passed back as the recycled view for each of the four group headers.
        for (int i = 0; i < 4; i++) {
            view = adapter.getGroupView(i, false, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: four headers of 56 px and dividers of 1 px give 224 + 3 = 227 px; expanded rows
        // are not counted.
        params.height = totalHeight + (listView.getDividerHeight() * 3);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Month is 0-based, as in Calendar. pickedDate holds month, day and year in that order. The
     * time dialog is limited to the current time only when today is picked.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // pickedDate is read back in onTimeSet.
        pickedDate[0] = monthOfYear;
        pickedDate[1] = dayOfMonth;
        pickedDate[2] = year;

        Calendar currentDate = Calendar.getInstance();
        int day = currentDate.get(Calendar.DAY_OF_MONTH);
        int currentYear = currentDate.get(Calendar.YEAR);
        int month = currentDate.get(Calendar.MONTH);

        boolean isDefinedDateToday = false;

        // Today is detected by day, month and year.
        if (day == dayOfMonth && currentYear == year && month == monthOfYear)
            isDefinedDateToday = true;

        showTimeDialog(isDefinedDateToday);
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        TextView tv = getViewByPosition(TIME_GROUP, list).findViewById(R.id.tvSetupText);
        // Header shows the custom time label, then "day month" from setupDate, two spaces and
        // HH:mm; for month 2, day 8 and 9:05 that is the label, a line break, "8" with the month
        // name, and "09:05".
        String time = childData.get(TIME_GROUP).get(CUSTOM_TIME).get(TEXT_KEY).toString() + "\n";
        time += setupDate(pickedDate[0], pickedDate[1]);
        time += "  " + String.format(Locale.getDefault(), "%02d:%02d",
                hourOfDay, minute);
        tv.setText(time);
        groupData.remove(TIME_GROUP);
        Map<String, Object> temp = new HashMap<>();
        temp.put(TYPE_KEY, TYPE_TIME);
        temp.put(TEXT_KEY, time);
        groupData.add(TIME_GROUP, temp);
        adapter.notifyDataSetChanged();

        // Seconds and milliseconds stay those of the current moment; the stored TimeOn keeps the
        // seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(pickedDate[2], pickedDate[0], pickedDate[1],
                hourOfDay, minute);
        Date date = calendar.getTime();
        // A custom time is always stored as a TimeOn value, never as null.
        setOrderTime(date);
        updateOrderInfo();
    }


    private void showDateDialog() {
        // The date dialog starts on today and does not allow earlier days.
        Calendar currentDate = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                this,
                currentDate.get(Calendar.YEAR),
                currentDate.get(Calendar.MONTH),
                currentDate.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.setMinDate(currentDate);
        datePickerDialog.show(getSupportFragmentManager(), "DatePicker");
    }

    private void showTimeDialog(boolean isDefinedDateToday) {
        // 24-hour dialog starting at the current time; results arrive in onTimeSet.
        Calendar currentDate = Calendar.getInstance();
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                SetupOrderActivity.this,
                currentDate.get(Calendar.HOUR_OF_DAY),
                currentDate.get(Calendar.MINUTE),
                true);
        // For today the dialog does not allow times before now; other days have no limit.
        if (isDefinedDateToday)
            timePickerDialog.setMinTime(currentDate.get(Calendar.HOUR_OF_DAY),
                    currentDate.get(Calendar.MINUTE),
                    currentDate.get(Calendar.SECOND));
        timePickerDialog.show(getSupportFragmentManager(), "DatePicker");
    }


    /**
     * Turns a 0-based month into its genitive name after the day; a month outside 0–11 leaves just
     * the day and a space.
     */
    private String setupDate(int month, int day) {
        String date = String.valueOf(day) + " ";
        switch (month) {
            case 0:
                date += "января";
                break;
            case 1:
                date += "февраля";
                break;
            case 2:
                date += "марта";
                break;
            case 3:
                date += "апреля";
                break;
            case 4:
                date += "мая";
                break;
            case 5:
                date += "июня";
                break;
            case 6:
                date += "июля";
                break;
            case 7:
                date += "августа";
                break;
            case 8:
                date += "сентября";
                break;
            case 9:
                date += "октября";
                break;
            case 10:
                date += "ноября";
                break;
            case 11:
                date += "декабря";
                break;
        }
        return date;
    }

    /**
     * Returns the first map whose first key's value, as a string, equals searchValue, or null when
     * none does.
     */
    private HashMap<String, Object> getEntryByValue(String searchValue, List<HashMap<String, Object>> data) {
        for (HashMap<String, Object> it : data) {
            String valueFromMap = it.get(it.keySet().toArray()[0].toString()).toString();
            if (valueFromMap.equals(searchValue)) {
                return it;
            }
        }
        return null;
    }

    /**
     * True as soon as one method has the online payment id.
     */
    private boolean hasOnlinePay(List<PayMethod> pays) {
        for (PayMethod method : pays) {
            if (method.getId().equals(ONLINE_PAYMENT_ID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With more than one card type the price gets a coin icon and opens a chooser; the default
     * type becomes the current one. Errors are only logged.
     */
    private void getDiscountCardTypes() {
        new GetDiscountCardTypesRequest(new HashMap<>(Collections.singletonMap("UserId", AppSettings.getUserId())))
                .GetDiscountCardTypesData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        types -> {
                            if (types.size() > 1) {
                                tvOrderPrice.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                        AppCompatResources.getDrawable(this, R.drawable.ic_coin), null);
                                Stream.of(types).filter(CardType::isDefault).findFirst()
                                        .executeIfPresent(type -> discountCardType = type);
                                tvOrderPrice.setOnClickListener(v -> showDiscountBonusDialog(types));
                            } else {
                                tvOrderPrice.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                tvOrderPrice.setOnClickListener(null);
                            }

                            Timber.d("DiscountCardTypes: " + types);
                        }, Timber::e);
    }

    private void onDiscountCardTypeChanged(CardType type) {
        // Calls getOrderInfo directly, so the full order info is requested even for a one-point
        // route.
        discountCardType = type;
        getOrderInfo();
    }

    private void getPaymentMethods() {
        HashMap<String, Object> parameters = new HashMap<>();
        Subscriber<List<PayMethod>> subscriber = new Subscriber<List<PayMethod>>() {
            @Override
            public void onCompleted() {
                // No methods ends the screen; online payment needs cards first, otherwise the
                // tariff's methods are set right away.
                if (payMethodsFull.size() > 0) {
                    if (hasOnlinePay(payMethodsFull)) {
                        loadOnlinePayOptions();
                    } else {
                        setTariffPayMethod();
                    }
                } else {
                    Toast.makeText(SetupOrderActivity.this,
                            "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e);
                Toast.makeText(SetupOrderActivity.this,
                        "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onNext(List<PayMethod> payMethods) {
                // Each onNext replaces the list, so only the last emission counts.
                payMethodsFull.clear();
                payMethodsFull.addAll(payMethods);
            }
        };

        parameters.clear();
        parameters.put("UserId", AppSettings.getUserId());
        parameters.put("SessionId", AppSettings.getSessionId());
        Subscription subscription = new GetPayMethodsRequest(parameters)
                .GetPayMethodsData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(subscription);
    }

    /**
     * Loads mix payment methods for one tariff and then rebuilds the payment rows.
     */
    private void loadMixPayMethods(String tariffId) {

        HashMap<String, Object> parameters = new HashMap<>();
        Subscriber<List<MixPayMethod>> subscriber = new Subscriber<List<MixPayMethod>>() {
            @Override
            public void onNext(List<MixPayMethod> mixPayMethods) {
                // Cached even when empty, so loadMixPayAdapterData does not request the tariff
                // again.
                SetupOrderActivity.this.mixPayMethods.put(tariffId, mixPayMethods);
                setupMixPayAdapterData(tariffId);
            }

            @Override
            public void onCompleted() {

            }

            // Errors are ignored and leave no cache entry, so the next price result requests
            // again.
            @Override
            public void onError(Throwable e) {

            }
        };
        parameters.clear();
        parameters.put("UserId", AppSettings.getUserId());
        parameters.put("SessionId", AppSettings.getSessionId());
        parameters.put("TariffId", tariffId);
        parameters.put("UseMixPays", "1");
        Subscription subs = new GetMixPayMethodsRequest(parameters)
                .GetMixPayMethodsData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(subs);

    }

    /**
     * Fetches saved cards; an error is only logged and the setup chain stops here.
     */
    private void loadOnlinePayOptions() {
        Subscription subs = new GetCardBindingsRequest(AppSettings.getUserId())
                .getCardBindingsData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    List<BoundedBankCard> cards = response.getCards();
                    List<PaymentCard> options = new ArrayList<>();
                    options.addAll(cards);
                    // The unbound card is always the last option.
                    options.add(new NotBoundedBankCard());
                    onlinePayOptions.clear();
                    onlinePayOptions.addAll(options);
                    setTariffPayMethod();
                }, e -> Timber.e(e));
        compositeSubscription.add(subs);
    }

    /**
     * Picks the stored tariff's payment methods and continues: a quick order builds its data and
     * creates the order, otherwise equipment is loaded.
     */
    private void setTariffPayMethod() {
        String selectedTariffId = getTariffId();
        Tariff tariff = null;
        // Only the plain id is compared here, not the Taxometr id.
        for (Tariff t : tariffs)
            if (t.getId().equals(selectedTariffId)) {
                tariff = t;
                break;
            }
        // Without a match payMethods keeps its previous value.
        if (tariff == null) {
            Toast.makeText(this, "Ошибка при установке способов оплаты", Toast.LENGTH_SHORT).show();
        } else {
            payMethods = getTariffPayMethods(tariff);
        }
        if (isQuickOrder()) {
            setChildData(tariff);
            setGroupData();
            createOrder();
        } else {
            getEquipement();
        }
    }

    private boolean isQuickOrder() {
        return getIntent().getBooleanExtra("QuickOrder", false);
    }

    /**
     * Follows the order of the tariff's pay ids; each id takes only the first matching method, and
     * online payment becomes one row per card with the card id as option id.
     */
    private List<PayMethod> getTariffPayMethods(@NonNull Tariff tariff) {
        final List<PayMethod> tariffPayMethods = new ArrayList<>();
        for (String payId : tariff.getTypePayIds()) {
            for (PayMethod pay : payMethodsFull) {
                String id = pay.getId();
                if (id.equals(payId)) {
                    // Example: pay ids "1" and "4" with two saved cards give four rows: method 1,
                    // two card rows and the unbound card row.
                    if (id.equals(ONLINE_PAYMENT_ID)) {
                        for (PaymentCard card : onlinePayOptions) {
                            tariffPayMethods.add(new PayMethod(pay.getId(),
                                    pay.getName(), card.getId(), card.getCardLabel()));
                        }
                    } else {
                        tariffPayMethods.add(pay);
                    }
                    break;
                }
            }
        }
        return tariffPayMethods;
    }

    /**
     * Stores an exact order time in the time slot as TimeOn.
     */
    private void setOrderTime(Date date) {
        // Insert a colon into the zone offset: +0300 -> +03:00
        createOrderParameters.remove(TIME_GROUP);
        HashMap<String, Object> order = new HashMap<>();
        String timeOn = orderTimeFormat.format(date);
        // For "...+0300" the colon goes two characters from the end, giving "...+03:00".
        int colonIndex = timeOn.length() - 2;
        StringBuffer buffer = new StringBuffer(timeOn);
        buffer.insert(colonIndex, ":");
        timeOn = buffer.toString();
        order.put("TimeOn", timeOn);
        createOrderParameters.add(TIME_GROUP, order);
    }

    /**
     * Stores a time relative to date; NOW stores null so no TimeOn is sent, MIN_20 to MIN_60 add
     * 20, 40 or 60 minutes.
     */
    private void setOrderTime(Date date, int option) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        switch (option) {
            case NOW:
                break;
            case MIN_20:
                cal.add(Calendar.MINUTE, 20);
                break;
            case MIN_40:
                cal.add(Calendar.MINUTE, 40);
                break;
            case MIN_60:
                cal.add(Calendar.MINUTE, 60);
                break;
        }
        createOrderParameters.remove(TIME_GROUP);
        if (option != NOW) {
            Date newDate = cal.getTime();
            HashMap<String, Object> order = new HashMap<>();
            String timeOn = orderTimeFormat.format(newDate);
            int colonIndex = timeOn.length() - 2;
            StringBuffer buffer = new StringBuffer(timeOn);
            buffer.insert(colonIndex, ":");
            timeOn = buffer.toString();
            order.put("TimeOn", timeOn);
            createOrderParameters.add(TIME_GROUP, order);
        } else {
            // Null in the time slot means the order is for now.
            createOrderParameters.add(TIME_GROUP, null);
        }

    }

    /**
     * Saves the tariff id in the tariff slot; the tariff must be found by id or Taxometr id, since
     * its isOnlyNear is read.
     */
    private void setTariffId(String id) {
        createOrderParameters.remove(TARIFF_GROUP);
        HashMap<String, Object> order = new HashMap<>();
        order.put(ID_KEY, id);
        createOrderParameters.add(TARIFF_GROUP, order);

        Tariff t = findTariffById(id);
        // Tariffs that allow only the nearest time are switched to now.
        if (t.isOnlyNear()) {
            choosePredefinedTime(NOW);
        }

    }

    /**
     * Throws NullPointerException while the tariff slot has no id, as in the empty map set in
     * setupView.
     */
    private String getTariffId() {
        return createOrderParameters.get(TARIFF_GROUP)
                .get(ID_KEY).toString();
    }

    /**
     * Same rule for the payment slot; for a mix payment this returns the placeholder id.
     */
    private String getPayMethodId() {
        return createOrderParameters.get(PAYMENT_GROUP).get(ID_KEY)
                .toString();
    }

    /**
     * Copies the chosen payment row's id, and its option id when present, into the payment slot.
     */
    private void setOrderPay(int position) {
        createOrderParameters.remove(PAYMENT_GROUP);
        HashMap<String, Object> order = new HashMap<>();
        Map<String, Object> payData = childData.get(PAYMENT_GROUP)
                .get(position);
        order.put(ID_KEY, payData.get(ID_KEY).toString());
        if (payData.containsKey(OPTION_ID_KEY)
                && payData.get(OPTION_ID_KEY) != null) {
            order.put(OPTION_ID_KEY, payData.get(OPTION_ID_KEY));
        }
        createOrderParameters.add(PAYMENT_GROUP, order);
        adapter.notifyDataSetChanged();
    }

    /**
     * No cache entry starts a load; a non-empty cache rebuilds the rows; an empty one leaves them
     * as they are.
     */
    private void loadMixPayAdapterData() {
        if (mixPayMethods.get(getTariffId()) == null) {
            loadMixPayMethods(getTariffId());
        } else if (mixPayMethods.get(getTariffId()).size() > 0) {
            setupMixPayAdapterData(getTariffId());
        }
    }

    /**
     * The placeholder is removed and put back at the end only when it applies, so it appears at
     * most once.
     */
    private void setupMixPayAdapterData(String tariffId) {
        payMethods.remove(mixPayPlaceholder);
        // BigDecimal.equals compares scale too, so only a price that equals ZERO exactly hides the
        // mix row here.
        if (orderPrice != null && !orderPrice.equals(BigDecimal.ZERO)
                && payMethods != null && mixPayMethods.get(getTariffId()) != null
                && mixPayMethods.get(tariffId).size() > 0) {
            payMethods.add(mixPayPlaceholder);
        }
        refreshPayMethodChildData();
        adapter.notifyDataSetChanged();
    }

    private void initDefaultOrder() {
        // Without a template the first time row, the stored tariff and the user's default payment
        // are applied.
        if (recreateOrder == null) {
            ((TextView) getViewByPosition(TIME_GROUP, list).findViewById(R.id.tvSetupText))
                    .setText(childData.get(TIME_GROUP).get(0).get(TEXT_KEY).toString());
            groupData.remove(TIME_GROUP);
            Map<String, Object> data = new HashMap<>();
            data.put(TYPE_KEY, TYPE_TIME);
            data.put(TEXT_KEY, childData.get(TIME_GROUP).get(0).get(TEXT_KEY).toString());
            // The time details show "..." until a price answer fills in the estimate.
            data.put(TEXT_DETAILS_KEY, getOrderTimeLoading());
            groupData.add(TIME_GROUP, data);
            adapter.notifyDataSetChanged();

            ((TextView) getViewByPosition(TARIFF_GROUP, list).findViewById(R.id.tvSetupText))
                    .setText(findTariffById(getTariffId()).getName());
            groupData.remove(TARIFF_GROUP);
            data = new HashMap<>();
            data.put(TYPE_KEY, TYPE_TARIFF);

            Tariff tariff = findTariffById(getTariffId());
            data.put(TEXT_KEY, tariff.getName());
            groupData.add(TARIFF_GROUP, data);
            adapter.notifyDataSetChanged();

            TextView payTv =
                    (TextView) getViewByPosition(PAYMENT_GROUP, list).findViewById(R.id.tvSetupText);
            List<Map<String, Object>> payMethods = childData.get(PAYMENT_GROUP);
            // The last row whose id matches the default type wins; for online payment the card id
            // must match too. With no match row 0 is used.
            int defaultPayMethodIdx = 0;
            PaymentType paymentType = AppSettings.getDefaultPaymentType();
            String cardId = AppSettings.getDefaultPaymentCardId();
            for (int i = 0; i < payMethods.size(); i++) {
                Map<String, Object> payMethod = payMethods.get(i);
                Object methodId = payMethod.get(ID_KEY);
                if (paymentType.getId().equals(methodId)) {
                    if (PaymentType.CARD_ONLINE.getId().equals(paymentType.getId())) {
                        Object methodCardId = payMethod.get(OPTION_ID_KEY);
                        if (methodCardId != null && methodCardId.equals(cardId)) {
                            defaultPayMethodIdx = i;
                        }
                    } else {
                        defaultPayMethodIdx = i;
                    }
                }
            }
            payTv.setText(childData.get(PAYMENT_GROUP).get(defaultPayMethodIdx).get(TEXT_KEY).toString());
            groupData.remove(PAYMENT_GROUP);
            data = new HashMap<>();
            data.put(TYPE_KEY, TYPE_PAYMENT);
            data.put(TEXT_KEY, childData.get(PAYMENT_GROUP).get(defaultPayMethodIdx).get(TEXT_KEY).toString());
            groupData.add(PAYMENT_GROUP, data);
            adapter.notifyDataSetChanged();
            setOrderPay(defaultPayMethodIdx);
            updateOrderInfo();
        } else {
            // With a template its tariff's payment rows are rebuilt before its payment is looked
            // up.
            if (recreateOrder.getTariffId() != null &&
                    !recreateOrder.getTariffId().isEmpty()) {
                ((TextView) getViewByPosition(TARIFF_GROUP, list).findViewById(R.id.tvSetupText))
                        .setText(findTariffById(recreateOrder.getTariffId()).getName());

                Tariff tariff = findTariffById(recreateOrder.getTariffId());
                payMethods = getTariffPayMethods(tariff);
                refreshPayMethodChildData();

                setTariffId(tariff.getId());

                groupData.remove(TARIFF_GROUP);
                Map<String, Object> data = new HashMap<>();
                data.put(TYPE_KEY, TYPE_TARIFF);
                data.put(TEXT_KEY, tariff.getName());
                groupData.add(TARIFF_GROUP, data);
                adapter.notifyDataSetChanged();
            }

            // The header shows the template's method name; setOrderPay uses the row with that id,
            // or row 0 if the tariff lacks it.
            if (recreateOrder.getPayMethodName() != null && recreateOrder.getPayMethodName().length() > 0 &&
                    recreateOrder.getPayMethodId() != null) {
                ((TextView) getViewByPosition(PAYMENT_GROUP, list).findViewById(R.id.tvSetupText))
                        .setText(recreateOrder.getPayMethodName());
                groupData.remove(PAYMENT_GROUP);
                Map<String, Object> data = new HashMap<>();
                data.put(TYPE_KEY, TYPE_PAYMENT);
                data.put(TEXT_KEY, recreateOrder.getPayMethodName());
                groupData.add(PAYMENT_GROUP, data);
                setOrderPay(getPayMethodById(recreateOrder.getPayMethodId()));
            }

            // Options whose ids are among the template's equipment are checked.
            Set<String > set = recreateOrder.getAdditionalEquip().keySet();

            for (Map<String, Object> item: childData.get(OPTIONS_GROUP)) {
                if (set.contains(item.get(ID_KEY).toString())) {
                    item.put(CHECKED_KEY, CHECKED);
                }
            }

            adapter.notifyDataSetChanged();

            updateOrderInfo();
        }
    }

    /**
     * Replaces the payment group's rows with payMethods, keeping the group at index 3.
     */
    private void refreshPayMethodChildData() {
        childData.remove(PAYMENT_GROUP);
        ArrayList<Map<String, Object>> newPayMethods = new ArrayList<>();
        if (payMethods != null) {
            for (PayMethod it : payMethods) {
                Map<String, Object> temp = new HashMap<>();
                temp.put(TYPE_KEY, TYPE_PAYMENT);
                temp.put(TEXT_KEY, it.getFullName());
                temp.put(ID_KEY, it.getId());
                temp.put(OPTION_ID_KEY, it.getOptionId());
                newPayMethods.add(temp);
            }
            childData.add(PAYMENT_GROUP, newPayMethods);
        }
    }

    /**
     * Time label with a bold "..." under it, shown while the estimate loads.
     */
    private CharSequence getOrderTimeLoading() {
        return Html.fromHtml(String.format("%s<br/><b>%s</b>",
                getString(R.string.setup_order_time), "..."));
    }

    /**
     * Matches either id; null when no tariff matches.
     */
    private Tariff findTariffById(@NonNull String tariffId) {
        for (int i = 0; i < tariffs.size(); i++) {
            Tariff tariff = tariffs.get(i);
            if (tariff.getId().equals(tariffId) || tariff.getTaxometrTariffId().equals(tariffId))
                return tariff;
        }
        return null;
    }

    /**
     * Index of the first payment row with this id, or 0 when none has it.
     */
    private int getPayMethodById(String id) {
        for (int i = 0; i < childData.get(PAYMENT_GROUP).size(); i++) {
            if (childData.get(PAYMENT_GROUP).get(i).get(ID_KEY).equals(id)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Loads equipment for the stored tariff and time; the first success builds all list data,
     * later ones only refresh time and option rows.
     */
    private void getEquipement() {
        HashMap<String, Object> parameters = new HashMap<>();
        HashMap<String, Object> result = new HashMap<>();

        Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // Empty results, a code other than "1" and errors all close the screen.
                if (!result.isEmpty()) {
                    if (result.get("code").equals("1")) {
                        hideCreateProgress();
                        equipmentChildData = (List<HashMap<String, Object>>) result.get("equip");
                        Tariff tariff = findTariffById(getTariffId());
                        // First load: all groups are built and defaults applied through
                        // setGroupData.
                        if (!updateEquip) {
                            setChildData(tariff);
                            setGroupData();
                        } else {
                            setTimeChildData(tariff);
                            // Checked option ids are kept so the same options stay checked under
                            // the new tariff when it has them.
                            Set<String> oldEquipIds = new HashSet<>();
                            for (Map<String, Object> item: childData.get(OPTIONS_GROUP)) {
                                if (CHECKED.equals(item.get(CHECKED_KEY))) {
                                    oldEquipIds.add(item.get(ID_KEY).toString());
                                }
                            }
                            childData.remove(OPTIONS_GROUP); // потому что зависимо по индексам сколько на каждую группу записей
                            if (equipmentChildData != null) {
                                ArrayList<Map<String, Object>> child = new ArrayList<>();
                                for (HashMap<String, Object> it : equipmentChildData) {
                                    Map<String, Object> temp = new HashMap<>();
                                    temp.put(TYPE_KEY, TYPE_OPTION);
                                    String id = it.get(ID_KEY).toString();
                                    temp.put(CHECKED_KEY, oldEquipIds.contains(id) ? CHECKED : UNCHECKED);
                                    temp.put(ID_KEY, id);
                                    String name = it.get(NAME_KEY).toString();
                                    temp.put(NAME_KEY, name);
                                    temp.put(TEXT_KEY, name + " ("
                                            + ((int) Double.parseDouble(it.get("price").toString())) + " ₽)");
                                    child.add(temp);
                                }
                                childData.add(OPTIONS_GROUP, child);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        Toast.makeText(SetupOrderActivity.this,
                                "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Toast.makeText(SetupOrderActivity.this,
                            "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e);
                Toast.makeText(SetupOrderActivity.this,
                        "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onNext(HashMap<String, Object> map) {
                result.putAll(map);
            }
        };

        parameters.clear();
        // A TimeOn is always sent: for now the current time is formatted, read and the slot set
        // back to null.
        if (createOrderParameters.get(TIME_GROUP) == null) {
            setOrderTime(new Date());
            parameters.put(
                    "TimeOn",
                    createOrderParameters.get(TIME_GROUP).get("TimeOn").toString());
            createOrderParameters.remove(TIME_GROUP);
            createOrderParameters.add(TIME_GROUP, null);
        } else {
            parameters.put(
                    "TimeOn",
                    createOrderParameters.get(TIME_GROUP).get("TimeOn").toString());
        }
        parameters.put("UserId", AppSettings.getUserId());
        parameters.put("SessionId", AppSettings.getSessionId());
        parameters.put("TariffId", getTariffId());
        Subscription subs = new GetEquipmentListRequest(parameters)
                .GetEquipmentListData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(subs);
    }

    /**
     * Time rows for a tariff: only "now" when it allows only the nearest time, otherwise all five
     * in the order of NOW to CUSTOM_TIME.
     */
    private void setTimeChildData(Tariff tariff) {
        ArrayList<Map<String, Object>> child;
        child = new ArrayList<>();
        Map<String, Object> temp = new HashMap<>();
        temp.put(TYPE_KEY, TYPE_TIME);
        temp.put(TEXT_KEY, "Сейчас");
        child.add(temp);
        if (!tariff.isOnlyNear()) {
            temp = new HashMap<>();
            temp.put(TYPE_KEY, TYPE_TIME);
            temp.put(TEXT_KEY, "Через 20 минут");
            child.add(temp);
            temp = new HashMap<>();
            temp.put(TYPE_KEY, TYPE_TIME);
            temp.put(TEXT_KEY, "Через 40 минут");
            child.add(temp);
            temp = new HashMap<>();
            temp.put(TYPE_KEY, TYPE_TIME);
            temp.put(TEXT_KEY, "Через 60 минут");
            child.add(temp);
            temp = new HashMap<>();
            temp.put(TYPE_KEY, TYPE_TIME);
            temp.put(TEXT_KEY, "Другое время");
            child.add(temp);
        }
        // Replaces group 0 when groups exist, otherwise inserts it as the first group.
        if (childData.size() > 0) {
            childData.remove(TIME_GROUP);
        }
        childData.add(TIME_GROUP, child);
    }

    /**
     * Price path for a one-point route: asks for the nearest car and shows its arrival estimate.
     */
    private void getNearTransportRequest(ClientAddress item, String tariffId) {
        showCreateProgress();
        if (createOrderParameters.get(TIME_GROUP) == null) {
            setOrderTimeLoading();
        } else {
            hideOrderTime();
        }

        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> out = new HashMap<>();
        // With a set time there is no estimate to fetch, so the request is skipped and the
        // spinners stop.
        if (createOrderParameters.get(TIME_GROUP) != null) {
            swipeRefreshLayout.setRefreshing(false);
            hideCreateProgress();
            return;
        }
        Subscriber<HashMap<String, Object>> subscriber =
                new Subscriber<HashMap<String, Object>>() {
                    @Override
                    public void onCompleted() {
                        swipeRefreshLayout.setRefreshing(false);
                        hideCreateProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "GetNearTransport onError");
                        swipeRefreshLayout.setRefreshing(false);
                        hideCreateProgress();
                    }

                    @Override
                    public void onNext(HashMap<String, Object> result) {
                        // Integer.MAX_VALUE means no car was found.
                        int min = getMinimalOrderTime(result);
                        if (Integer.MAX_VALUE == min) {
                            setMinOrderTimeNotAvailable();
                        } else {
                            // Minutes are turned into seconds for setMinOrderTime; 7 gives 420,
                            // shown as 7 minutes.
                            setMinOrderTime(min * 60);
                        }
                        vOrderDuration.setVisibility(View.GONE);
                        updateOrderInfoLayoutParams(false);
                    }
                };
        params.put("UserId", AppSettings.getUserId());
        params.put("HomeObjId", item.getHomeObjId());
        params.put("MaxCars", 1);
        params.put("TariffId", tariffId);
        Subscription subscription = new GetNearTransportRequest(params)
                .GetNearTransportData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(subscription);
    }

    private void setOrderTimeLoading() {
        // Detail text under the time header while the estimate loads.
        groupData.get(TIME_GROUP).put(TEXT_DETAILS_KEY, getOrderTimeLoading());
        adapter.notifyDataSetChanged();
    }

    /**
     * Smallest jam-time of all TransportInfo values; other values are ignored. Null or no cars
     * give Integer.MAX_VALUE, and 0 becomes 1, so cars at 5 and 3 give 3.
     */
    int getMinimalOrderTime(HashMap<String, Object> result) {
        int minutesJamsTime = Integer.MAX_VALUE;
        if (result == null) {
            return Integer.MAX_VALUE;
        }
        for (Map.Entry<String, Object> entrySet : result.entrySet()) {
            if (entrySet.getValue() instanceof TransportInfo) {
                TransportInfo info = (TransportInfo) entrySet.getValue();
                if (info.getMinutesJamsTime() < minutesJamsTime) {
                    minutesJamsTime = info.getMinutesJamsTime();
                }
            }
        }
        return minutesJamsTime == 0 ? 1 : minutesJamsTime;
    }

    /**
     * Entry point for every price refresh: clears the price, cancels the previous order info
     * request and picks the request by route length.
     */
    private void updateOrderInfo() {
        // Until a new price arrives the mix payment row is not offered.
        orderPrice = BigDecimal.ZERO;
        if (orderInfoSubscription != null) {
            orderInfoSubscription.unsubscribe();
        }
        if (items.isEmpty()) {
            // With no points the price popup is hidden and no request is made.
            llPopup.setVisibility(View.INVISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            llPopup.setVisibility(View.VISIBLE);
            if (items.size() == 1) {
                getNearTransportRequest(items.get(0), createOrderParameters.get(TARIFF_GROUP)
                        .get(ID_KEY).toString());
            } else {
                getOrderInfo();
            }
        }

    }

    /**
     * Requests price, minimum time and duration for the whole route with the current tariff,
     * payment, time, discount type and options.
     */
    private void getOrderInfo() {
        showCreateProgress();
        if (createOrderParameters.get(TIME_GROUP) == null) {
            setOrderTimeLoading();
        } else {
            hideOrderTime();
        }

        HashMap<String, Object> params = new HashMap<>();
        HashMap<String, Object> out = new HashMap<>();
        Subscriber<HashMap<String, Object>> subscriber =
                new Subscriber<HashMap<String, Object>>() {
                    @Override
                    public void onCompleted() {
                        swipeRefreshLayout.setRefreshing(false);
                        hideCreateProgress();
                        try {
                            // Fields are read only when the answer's code is "1"; any parsing
                            // failure inside is logged.
                            if (out.containsKey("code") && out.get("code").toString().equals("1")) {
                                Map<String, Object> params = new HashMap<>();
                                // The minimum time is shown only for an order for now; a missing
                                // or non-positive MinTime shows a dash. The value goes to
                                // setMinOrderTime as it is.
                                if (createOrderParameters.get(TIME_GROUP) == null) {
                                    if (out.containsKey("MinTime")) {
                                        long minutes = Long.valueOf(out.get("MinTime").toString());
                                        if (minutes > 0) {
                                            params.put("minTime", minutes);
                                            setMinOrderTime(minutes);
                                        } else {
                                            setMinOrderTimeNotAvailable();
                                        }
                                    } else {
                                        setMinOrderTimeNotAvailable();
                                    }
                                }
                                // Duration is shown when positive, except when the order time is
                                // more than 50 minutes ahead; a time that fails to parse is logged
                                // and the duration stays.
                                boolean showDuration = false;
                                if (out.containsKey("Duration")) {
                                    long seconds = Long.valueOf(out.get("Duration").toString());
                                    showDuration = seconds > 0;
                                    if (showDuration) {
                                        if (createOrderParameters.get(TIME_GROUP) != null
                                                && createOrderParameters.get(TIME_GROUP).get("TimeOn") != null) {
                                            params.put("duration", seconds);
                                            String timeOn = (String) createOrderParameters.get(TIME_GROUP).get("TimeOn");
                                            if (!TextUtils.isEmpty(timeOn)) {
                                                try {
                                                    Date date = orderTimeFormat.parse(timeOn);
                                                    if (date.getTime() - System.currentTimeMillis() >
                                                            TimeUnit.MINUTES.toMillis(50)) {
                                                        showDuration = false;
                                                    }
                                                } catch (ParseException e) {
                                                    Timber.e(e, "Failed to parse order time %s", timeOn);
                                                }
                                            }
                                        }
                                    }
                                    tvOrderDuration.setText(convertSecondsToHours(seconds));
                                } else {
                                    showDuration = false;
                                }
                                vOrderDuration.setVisibility(showDuration ? View.VISIBLE : View.GONE);
                                updateOrderInfoLayoutParams(showDuration);
                                tvOrderPrice.setVisibility(View.VISIBLE);
                                SpannableStringBuilder cost = new SpannableStringBuilder();
                                final String costString = out.get("Cost").toString();
                                final String defCostString = out.get("DefCost").toString();
                                // When Cost differs from DefCost and a discount applies (no type
                                // or a discount type), DefCost is shown struck through and grey
                                // before Cost; for 500 and 450 that is struck 500, a space, then
                                // 450 with the currency.
                                if (!Objects.equals(costString, defCostString)) {
                                    if (discountCardType == null || discountCardType.isDiscount()) {
                                        cost.append(defCostString);
                                        if (cost.length() > 0) {
                                            cost.setSpan(new StrikethroughSpan(),
                                                        0,
                                                        cost.length(),
                                                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                            cost.setSpan(new ForegroundColorSpan(
                                                    getResources().getColor(
                                                            R.color.colorSecondaryText3)),
                                                    0, cost.length(),
                                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                            cost.append(' ');
                                        }
                                    }
                                }
                                cost.append(costString);
                                cost.append(" ").append(getString(R.string.common_rub));
                                tvOrderPrice.setText(cost, BufferType.SPANNABLE);
                                // The price is parsed from Cost, so a non-numeric Cost ends in the
                                // catch and the price stays zero.
                                orderPrice = new BigDecimal(costString);
                                // The mix row depends on the price, so it is checked again here.
                                loadMixPayAdapterData();
                                params.put("cost", costString);
                                params.put("defCost", defCostString);
                                Analytics.reportEvent(
                                        "Получение информации о сумме заказа", params);
                            } else {
                                Toast.makeText(SetupOrderActivity.this,
                                        "Ошибка предварительного расчета", Toast.LENGTH_SHORT).show();
                            }

                            // Info is shown after an error code as well.
                            vOrderInfo.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Timber.e(e, "SetupOrder updateOrderInfo");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        swipeRefreshLayout.setRefreshing(false);
                        hideCreateProgress();
                    }

                    @Override
                    public void onNext(HashMap<String, Object> map) {
                        out.putAll(map);
                    }
                };

        params.put("UserId", AppSettings.getUserId());
        params.put("SessionId", AppSettings.getSessionId());
        params.put("TariffId", createOrderParameters.get(TARIFF_GROUP).get(ID_KEY).toString());

        String payMethodId = createOrderParameters.get(PAYMENT_GROUP).get(ID_KEY).toString();
        // For the mix row the chosen mix method's id is sent instead of the placeholder id.
        if (mixPayPlaceholder.getId().equals(payMethodId) &&
                selectedMixPayMethod != null) {
            params.put("PayMethodId", selectedMixPayMethod.getId());
        } else {
            params.put("PayMethodId", payMethodId);
        }
        params.put("CalcMinTime", "1");
        List<OrderPathPoint> orderPathPoints = getOrderPathPoints(items);
        params.put("OrderPath", orderPathPoints);
        // Duration is asked for only when at least two points made it into the path.
        params.put("CalcDuration", orderPathPoints.size() > 1 ? "1" : "0");
        // A default discount type is not sent.
        if (discountCardType != null && !discountCardType.isDefault()) {
            params.put("CurClientDCTypeID", discountCardType.getId());
        }
        if (createOrderParameters.get(TIME_GROUP) != null) {
            params.put("TimeOn",
                    createOrderParameters.get(TIME_GROUP).get("TimeOn").toString());
        }

        // Checked option ids are joined with trailing separators, such as "3;7;".
        if (childData.get(OPTIONS_GROUP) != null && !childData.get(OPTIONS_GROUP).isEmpty()) {
            String selectedEquip = "";
            for (Map<String, Object> it : childData.get(OPTIONS_GROUP)) {
                if (it.get(CHECKED_KEY).toString().equals(CHECKED)) {
                    selectedEquip += it.get(ID_KEY).toString() + ";";
                }
            }
            if (selectedEquip.length() > 0) {
                params.put("AdditionalEquip", selectedEquip);
            }
        }
        orderInfoSubscription = new GetOrderInfoRequest(params)
                .GetOrderInfoData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(orderInfoSubscription);
    }

    private void setMinOrderTime(long minutes) {
        // The value is formatted as seconds by convertSecondsToHours.
        String text = String.format("%s<br/><b>%s</b>",
                getString(R.string.setup_order_time), convertSecondsToHours(minutes));
        groupData.get(TIME_GROUP).put(TEXT_DETAILS_KEY, Html.fromHtml(text));
        adapter.notifyDataSetChanged();
    }

    private void setMinOrderTimeNotAvailable() {
        // A dash on a new line means no estimate.
        groupData.get(TIME_GROUP).put(TEXT_DETAILS_KEY,
                getString(R.string.setup_order_time) + "\n-");
        adapter.notifyDataSetChanged();
    }

    private void hideOrderTime() {
        // The time details are removed when a time is set.
        groupData.get(TIME_GROUP).remove(TEXT_DETAILS_KEY);
        adapter.notifyDataSetChanged();
    }

    /**
     * With a duration it sits on the left and the price on the right; without it only the price is
     * placed, on the right.
     */
    private void updateOrderInfoLayoutParams(boolean showDuration) {
        hideCreateProgress();
        if (showDuration) {
            RelativeLayout.LayoutParams wp1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ((LinearLayout) vOrderDuration).setGravity(Gravity.LEFT);
            wp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            vOrderDuration.setLayoutParams(wp1);
            RelativeLayout.LayoutParams wp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            wp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tvOrderPrice.setLayoutParams(wp);
        } else {
            RelativeLayout.LayoutParams wp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            wp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tvOrderPrice.setLayoutParams(wp);
        }
    }

    /**
     * Turns route points into path points numbered from 1 in route order; a point with neither
     * HomeObjId nor InstId is left out, so numbers can have gaps.
     */
    private List<OrderPathPoint> getOrderPathPoints(List<ClientAddress> points) {
        List<OrderPathPoint> pathPoints = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            ClientAddress point = points.get(i);
            // Empty ids become null and select the constructor below.
            String clientHomeObjId = point.getHomeObjId().isEmpty() ? null : point.getHomeObjId();
            String clientInstId =
                    point.getInstitutionInfo().getInstId().isEmpty()
                            ? null : point.getInstitutionInfo().getInstId();
            OrderPathPoint orderPathPoint = null;
            // A coordinate point uses Long.valueOf on HomeObjId, which throws
            // NumberFormatException when that id is empty.
            if (point.isPoint()) {
                orderPathPoint = new OrderPathPoint(
                        Long.valueOf(clientHomeObjId), (byte) (i + 1),
                        point.getLatitude(), point.getLongitude());
            } else if (clientHomeObjId != null && clientInstId != null) {
                orderPathPoint = new OrderPathPoint(
                        Long.valueOf(clientHomeObjId),
                        (byte) (i + 1),
                        Long.valueOf(clientInstId));
            } else if (clientHomeObjId != null) {
                orderPathPoint = new OrderPathPoint(
                        Long.valueOf(clientHomeObjId),
                        (byte) (i + 1));
            } else if (clientInstId != null) {
                // A place without a HomeObjId is sent with 0 as its home id.
                orderPathPoint = new OrderPathPoint(
                        0L,
                        (byte) (i + 1),
                        Long.valueOf(clientInstId));
            }
            if (orderPathPoint != null) {
                pathPoints.add(orderPathPoint);
            }
        }
        return pathPoints;
    }

    /**
     * Shows the one-point dialog with the tariff's Taxometr description, replacing any dialog with
     * the same tag.
     */
    private void showTaxometrOrderDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment dialog = new TaxometrOrderDialog();
        Bundle args = new Bundle();
        Tariff tariff = findTariffById(getTariffId());
        args.putString("TariffTaxometrDesc", tariff.getTaxometrDescription());
        dialog.setArguments(args);
        dialog.show(ft, "dialog");
    }

    /**
     * Lets the user pick a card type; each pick applies at once through onDiscountCardTypeChanged,
     * OK only closes.
     */
    private void showDiscountBonusDialog(@NonNull List<CardType> types) {
        int selectedPos = 0;
        if (discountCardType != null) {
            for (int i = 0; i < types.size(); i++) {
                if (types.get(i).getId().equals(discountCardType.getId())) {
                    selectedPos = i;
                    break;
                }
            }
        }

        // Type names are added in brackets only with more than two types, such as the bonus label
        // followed by a lowercase name.
        boolean showTypeNames = types.size() > 2;

        CharSequence[] typeNames = Stream.of(types).map(t -> {
            String name;
            if (t.isBonus()) {
                name = getString(R.string.setup_order_discount_bonus_options_bonus);
            } else {
                name = getString(R.string.setup_order_discount_bonus_options_discount);
            }
            if (showTypeNames) {
                name = String.format("%s (%s)", name, t.getName().toLowerCase());
            }
            return name;
        }).toArray(CharSequence[]::new);
        new AlertDialog.Builder(this)
                .setTitle(R.string.setup_order_discount_bonus_title)
                .setSingleChoiceItems(typeNames, selectedPos,
                        (dialog, which) -> onDiscountCardTypeChanged(types.get(which)))
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Replaces any previous "dialog" fragment before showing the created dialog.
     */
    private void showOrderCreatedDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment dialog = new OrderCreatedDialog();
        dialog.show(ft, "dialog");
    }

    /**
     * Same as showOrderCreatedDialog, for orders that carry confirmation info.
     */
    private void showOrderWithConfirmationCreatedDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment dialog = new OrderWithConfirmationCreatedDialog();
        dialog.show(ft, "dialog");
    }

    public void showOrdersHistory() {
        // Ends the screen with RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void createTemplate() {
        String tariffId = getTariffId();
        String payMethodId = getPayMethodId();
        // The pay method is looked up in payMethodsFull by the stored id and is null when none has
        // that id; the equipment is what the last createOrder collected.
        AppSettings.setTemplate(TemplateUtils.create(currentOrderId,
                items,
                findTariffById(tariffId),
                Stream.of(payMethodsFull).filter(p -> p.getId().equals(payMethodId)).findFirst().orElse(null),
                selectedEquipment,
                false));
        Toast.makeText(this, "Шаблон сохранен", Toast.LENGTH_SHORT).show();
        finish();
    }

    public void createOrder() {
        // An invalid receipt e-mail stops before any request.
        if (cbReceiptEmail.isChecked() && !Patterns.EMAIL_ADDRESS.matcher(etReceiptEmail.getText()).matches()) {
                errorDialogBuilder().setMessage("Введите корректный e-mail адрес для получения чека.").show();
                return;
        }
        showCreateProgress();
        final HashMap<String, Object> create_params = new HashMap<>();
        Subscriber<HashMap<String, Object>>
                subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // An empty result means no response arrived and shows the generic error dialog.
                // Code "1" with status osConfirmed, or any status that is not online pay,
                // completes the order. Code INVALID_PHONE_NUMBER shows a phone message. The
                // message differs for card type ids 24 and 19 when no passenger is set. Any other
                // code shows the generic error dialog.
                if (!createOrderOutputs.isEmpty()) {
                    if (createOrderOutputs.get("code").equals("1")) {
                        if (createOrderOutputs.get("Status").equals("osConfirmed")) {
                            hideCreateProgress();
                            openSearchAuto = Boolean.valueOf(createOrderOutputs.get("open").toString());
                            openact = false;
                            if (!items.get(items.size() - 1).isEmptyHomeObjId()) {
                                geoId = items.get(items.size() - 1).getHomeObjId();
                                typeGeoId = "HomeObjId";
                            } else if (items.get(items.size() - 1).isEmptyHomeObjId()) {
                                geoId = items.get(items.size() - 1).getInstitutionInfo().getInstId();
                                typeGeoId = "InstId";
                            }
                            if (items.size() == 1) {
                                if (!items.get(0).isEmptyHomeObjId()) {
                                    geoId = items.get(items.size() - 1).getHomeObjId();
                                    typeGeoId = "HomeObjId";
                                } else if (items.get(0).isEmptyHomeObjId()) {
                                    geoId = items.get(items.size() - 1).getInstitutionInfo().getInstId();
                                    typeGeoId = "InstId";
                                }
                            }
                            currentOrderId = createOrderOutputs.get("OrderId").toString();

                            onOrderCreated(createOrderOutputs, currentOrderId);
                        } else if (createOrderOutputs.containsKey("OnlinePay")
                                && "ONLINE".equals(createOrderOutputs.get("OnlinePay"))) {
                            currentOrderId = createOrderOutputs.get("OrderId").toString();
                            long orderId = Long.parseLong(currentOrderId);
                            BigDecimal amount = new BigDecimal(createOrderOutputs.get(
                                    "OnlineMoney").toString());
                            String amountText = createOrderOutputs.get(
                                    "OnlineMoneyText").toString();
                            beginCardPay(orderId, amount, amountText);
                        } else {
                            hideCreateProgress();
                            currentOrderId = createOrderOutputs.get("OrderId").toString();
                            onOrderCreated(createOrderOutputs, currentOrderId);
                        }
                    } else if (createOrderOutputs.get("code").equals(INVALID_PHONE_NUMBER)) {
                        hideCreateProgress();
                        String message;
                        long cardType = AppSettings.getCardTypeId();
                        if (!cbPass.isChecked()
                                && (cardType == 24 || cardType == 19)) {
                            message = "Заказ из мобильного приложения для этого аккаунта невозможен. Обратитесь к менеджеру.";
                        } else {
                            message = "Введите корректный номер телефона пассажира.";
                        }
                        errorDialogBuilder().setMessage(message).show();
                    } else {
                        hideCreateProgress();
                        errorDialogBuilder().show();
                    }
                } else {
                    hideCreateProgress();
                    errorDialogBuilder().show();
                }
            }

            @Override
            public void onError(Throwable e) {
                hideCreateProgress();
            }

            @Override
            public void onNext(HashMap<String, Object> out) {
                createOrderOutputs.clear();
                createOrderOutputs.putAll(out);
            }
        };
        // Parameters are collected from the slots, the form and the route, then sent after a next
        // order number is fetched.
        create_params.put("UserId", AppSettings.getUserId());
        create_params.put("SessionId", AppSettings.getSessionId());
        // A default discount type is not sent.
        if (discountCardType != null && !discountCardType.isDefault()) {
            create_params.put("CurClientDCTypeID", discountCardType.getId());
        }
        if (createOrderParameters.get(TARIFF_GROUP) != null) {
            create_params.put("TariffId", createOrderParameters.get(TARIFF_GROUP)
                    .get("id").toString());
        }
        if (createOrderParameters.get(PAYMENT_GROUP) != null) {
            Map<String, Object> params = createOrderParameters.get(PAYMENT_GROUP);
            Object curPayId = params.get("id");
            if (mixPayPlaceholder.getId().equals(curPayId)) {
                // A percent split (two parts of 100) is sent as money: the first part rounded, the
                // second the rest of the price. For example 30 % of 500 gives 150 and 350.
                int primaryMoney = mixPayPrimary;
                int secondaryMoney = mixPaySecondary;
                // The percent split applies only when the two parts add up to 100; otherwise the
                // parts are taken as money.
                if (selectedMixPayMethod != null && selectedMixPayMethod.isPercent()
                        && mixPayPrimary + mixPaySecondary == 100) {
                    primaryMoney = orderPrice.multiply(new BigDecimal(mixPayPrimary))
                            .divide(new BigDecimal(100), 0, RoundingMode.HALF_UP).intValue();
                    secondaryMoney = orderPrice.intValue() - primaryMoney;
                }
                // Both parts must be positive and add up to the price; BigDecimal.equals compares
                // scale too, so a price with fraction digits fails and the error dialog is shown.
                if (selectedMixPayMethod != null &&
                        primaryMoney > 0 &&
                        secondaryMoney > 0 &&
                        orderPrice.equals(new BigDecimal(primaryMoney + secondaryMoney))) {
                    create_params.put("PayMethodId", selectedMixPayMethod.getId());
                    create_params.put("TypePayID1", selectedMixPayMethod.getPayId1());
                    create_params.put("TypePayID2", selectedMixPayMethod.getPayId2());
                    create_params.put("Money_PayID1", primaryMoney);
                    create_params.put("Money_PayID2", secondaryMoney);
                    // Once the check above passed the price has no fraction, so intValueExact
                    // returns.
                    create_params.put("Money", orderPrice.intValueExact());
                    // The primary method's option id is used if it has one, otherwise the
                    // secondary's.
                    String onlinePayOptionId = null;
                    if (!TextUtils.isEmpty(selectedMixPayPrimaryMethod.getOptionId()))
                        onlinePayOptionId = selectedMixPayPrimaryMethod.getOptionId();
                    else if (!TextUtils.isEmpty(selectedMixPaySecondaryMethod.getOptionId()))
                        onlinePayOptionId = selectedMixPaySecondaryMethod.getOptionId();

                    if (!TextUtils.isEmpty(onlinePayOptionId)) {
                        setOnlinePayOption(create_params, onlinePayOptionId);
                    }
                } else {
                    errorDialogBuilder()
                            .setMessage(R.string.setup_order_mix_pay_error)
                            .show();
                    hideCreateProgress();
                    return;
                }
            } else {
                // A plain payment sends its id and, for a card, its binding.
                create_params.put("PayMethodId", curPayId.toString());
                setOnlinePayOption(create_params, (String) params.get(OPTION_ID_KEY));
            }
        }
        // Path points are rebuilt from the route at this moment.
        create_params.put("OrderPath", getOrderPathPoints(items));

        if (!discountsString.equals("")) {
            create_params.put("Discounts", discountsString);
        }

        if (createOrderParameters.get(TIME_GROUP) != null) {
            create_params.put("TimeOn",
                    createOrderParameters.get(TIME_GROUP).get("TimeOn").toString());
        }

        if (etSetUpComment.getText().length() != 0) {
            create_params.put("Comment", etSetUpComment.getText().toString());
        }

        if (cbReceiptEmail.isChecked() && !TextUtils.isEmpty(etReceiptEmail.getText())) {
            create_params.put("ReceiptEmail", etReceiptEmail.getText().toString());
        }

        // With a passenger the user's phone and the passenger's are joined by ";".
        if (cbPass.isChecked()) {
            create_params.put("ClientPhone", String.format("%s;%s",
                    AppSettings.getPhone(),
                    etSetUpPhone.getText().toString()));
        } else {
            create_params.put("ClientPhone", AppSettings.getPhone());
        }

        // Cleared and refilled so createTemplate saves the options of this order.
        selectedEquipment.clear();
        if (childData.get(OPTIONS_GROUP) != null
                && !childData.get(OPTIONS_GROUP).isEmpty()) {
            String selectedEquip = "";
            for (Map<String, Object> it : childData.get(OPTIONS_GROUP)) {
                if (it.get(CHECKED_KEY).toString().equals(CHECKED)) {
                    selectedEquip += it.get(ID_KEY).toString() + ";";
                    selectedEquipment.put(it.get(ID_KEY).toString(), it.get(NAME_KEY).toString());
                }
            }
            if (selectedEquip.length() > 0) {
                create_params.put("AdditionEquip", selectedEquip);
            }
        }
        String tariffTaxometrId = "";
        // A one-point order needs a tariff with a Taxometr id, which replaces TariffId; without
        // one the user is asked to choose another tariff.
        if (items.size() == 1) {
            for (Tariff it : tariffs) {
                if (it.getId().equals(create_params.get("TariffId")) &&
                        it.getTaxometrTariffId() != null &&
                        !it.getTaxometrTariffId().isEmpty()) {
                    tariffTaxometrId = it.getTaxometrTariffId();
                    break;
                }
            }
            if (!tariffTaxometrId.isEmpty()) {
                create_params.put("TariffId", tariffTaxometrId);
            } else {
                hideCreateProgress();
                errorDialogBuilder()
                        .setMessage("Для заказа такси с одной точкой выберите другой тариф")
                        .show();
                return;
            }
            // The order number is fetched first and added when present; the order request runs
            // inside flatMap and results reach the subscriber on the main thread.
            Subscription subscription = requestGetNextOrderNumber()
                    .flatMap(map -> {
                        final Object value = map.get("OrderNumber");
                        if (value != null) {
                            create_params.put("OrderNumber", value.toString());
                        }
                        return new CreateOrderRequest(create_params).CreateOrderData();
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(subscriber);
            compositeSubscription.add(subscription);
        } else if (items.size() > 0) {
            Subscription subscription = requestGetNextOrderNumber()
                    .flatMap(map -> {
                        Object value = map.get("OrderNumber");
                        if (value != null) {
                            create_params.put("OrderNumber", value.toString());
                        }
                        return new CreateOrderRequest(create_params).CreateOrderData();
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(subscriber);
            compositeSubscription.add(subscription);
        }
    }

    private Observable<HashMap<String, Object>> requestGetNextOrderNumber() {
        // Session parameters for the order number request.
        HashMap<String, Object> params = new HashMap<>();
        params.put("UserId", AppSettings.getUserId());
        params.put("SessionId", AppSettings.getSessionId());
        return new GetNextOrderNumberRequest(params).getNextOrderNumberData();
    }

    private void setOnlinePayOption(HashMap<String, Object> create_params, String onlinePayBindingId) {
        // The literal not_bounded is sent as "ONLINE"; null or blank ids send nothing.
        if ("not_bounded".equals(onlinePayBindingId)) {
            create_params.put("OnlinePayBindingId", "ONLINE");
        } else if (onlinePayBindingId != null && onlinePayBindingId.trim().length() > 0) {
            create_params.put("OnlinePayBindingId", onlinePayBindingId);
        }
    }

    private void showCreateProgress() {
        // Hides the price info and the button so the order cannot be sent twice while a request
        // runs.
        vOrderInfo.setVisibility(View.GONE);
        btnCreateOrder.setVisibility(View.INVISIBLE);
        btnCreateOrder.setEnabled(false);
        pbCreatingOrder.setVisibility(View.VISIBLE);
    }

    private void hideCreateProgress() {
        // Shows and enables the button again whatever the route length.
        btnCreateOrder.setVisibility(View.VISIBLE);
        btnCreateOrder.setEnabled(true);
        pbCreatingOrder.setVisibility(View.GONE);
    }

    private AlertDialog.Builder errorDialogBuilder() {
        // Each call gives a new builder, so callers may add their own message.
        return new AlertDialog.Builder(SetupOrderActivity.this)
                .setTitle("Ошибка при создании заказа")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void onOrderCreated(HashMap<String, Object> out, String orderId) {
        Analytics.reportEvent("Создание заказа");
        // DistributeNow true or "1" opens the search screen and ends this one; a missing value
        // reads as "null" and counts as neither.
        String doNow = String.valueOf(out.get("DistributeNow"));
        if (Boolean.valueOf(doNow) || "1".equals(doNow)) {
            Analytics.reportEvent("Срочный заказ");
            startActivity(SearchAutoActivity.createIntent(this, orderId));
            finish();
        } else {
            // Non-blank ConsignedInfo other than "0" chooses the confirmation dialog.
            String confirmInfo = (String) out.get("ConsignedInfo");
            if (confirmInfo != null && !confirmInfo.trim().isEmpty()
                    && !"0".equals(confirmInfo)) {
                showOrderWithConfirmationCreatedDialog();
            } else {
                showOrderCreatedDialog();
            }
        }
    }

    /**
     * Example: 3900 seconds gives 1 hour 5 minutes; under an hour only minutes are shown, and
     * under 60 seconds this is 0 minutes.
     */
    private String convertSecondsToHours(long seconds) {
        int trueHours = (int) (seconds / 3600);
        int trueMinutes = (int) ((seconds / 60) % 60);

        if (trueHours == 0) {
            return String.valueOf(trueMinutes) + " мин";
        } else {
            return String.valueOf(trueHours) + " час " +
                    String.valueOf(trueMinutes) + " мин";
        }
    }

    /**
     * Starts a card payment for the order and opens the bank form; its result returns under
     * REQUEST_CODE_PAY.
     */
    private void beginCardPay(long orderId, BigDecimal amount, String amountText) {
        Subscription subs = new BeginCardPayRequest(
                AppSettings.getUserId(),
                orderId,
                Optional.empty(),
                amount,
                PaymentWebActivity.SUCCESS_URL,
                PaymentWebActivity.FAILURE_URL)
                .getBeginCardPayData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Stored before the checks, so onActivityResult can verify with its ids.
                    cardPayResponse = response;
                    // The form opens only with API success, error code 0 and a form URL; otherwise
                    // the server message, or a generic one, is shown.
                    if (response.isApiSuccess()
                            && response.getErrorCode() == 0
                            && !TextUtils.isEmpty(response.getFormUrl())) {
                        startActivityForResult(PaymentWebActivity.getCallingIntent(this,
                                getString(R.string.payment_web_screen_title_order_payment), response.getFormUrl()),
                                REQUEST_CODE_PAY);
                    } else {
                        if (!TextUtils.isEmpty(response.getErrorMessage())) {
                            errorDialogBuilder().setMessage(response.getErrorMessage()).show();
                        } else {
                            errorDialogBuilder()
                                    .setMessage(getString(R.string.order_details_screen_begin_pay_error))
                                    .show();
                        }
                    }
                }, error -> {
                    errorDialogBuilder()
                            .setMessage(getString(R.string.order_details_screen_begin_pay_error))
                            .show();
                    Timber.e(error);
                });
        compositeSubscription.add(subs);
    }

    /**
     * Checks the payment after the form; success treats the order as created, anything else shows
     * the declined dialog, which ends the screen.
     */
    private void verifyCardPay(long orderId, long operationId, String bankOrderId) {
        Subscription subs = new VerifyCardPayRequest(
                AppSettings.getUserId(),
                orderId,
                operationId,
                bankOrderId)
                .getVerifyCardPayData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    hideCreateProgress();
                    if (response.isApiSuccess()
                            && response.getErrorCode() == 0) {
                        // Removing ConsignedInfo makes onOrderCreated show the plain created
                        // dialog.
                        createOrderOutputs.remove("ConsignedInfo");
                        onOrderCreated(createOrderOutputs, currentOrderId);
                    } else {
                        if (!TextUtils.isEmpty(response.getErrorMessage())) {
                            showPaymentErrorDialog(getString(
                                    R.string.order_details_screen_payment_declined_message_with_error,
                                            response.getErrorMessage()));
                        } else {
                            showPaymentErrorDialog(getString(
                                    R.string.order_details_screen_payment_declined_message_with_error,
                                    getString(R.string.order_details_screen_begin_pay_error)));
                        }
                    }
                }, error -> {
                    showPaymentErrorDialog(
                            getString(R.string.order_details_screen_payment_declined_message_with_error,
                                    getString(R.string.order_details_screen_begin_pay_error)));
                    Timber.e(error);
                });
        compositeSubscription.add(subs);
    }
}
