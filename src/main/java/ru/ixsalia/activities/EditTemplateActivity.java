/*
 * Lets the user create or edit a saved order template: route points, tariff, extra equipment,
 * payment method, a second passenger phone, a comment and a receipt email. All of these are
 * written into one OrderTemplate, which the save button stores through AppSettings. Loading runs
 * as a chain of Rx requests observed on the main thread: tariffs, then all payment methods, then
 * card bindings if online payment is offered, then the equipment list for the chosen tariff. The
 * first equipment response builds the list data, groupData for headers and childData for choices
 * (index 0 tariff, 1 options, 2 payment), and then applies the template's saved choices. Later
 * tariff picks rebuild only the payment and option lists in place, while route points live in
 * items and are copied into the template after every change.
 */
package ru.ixsalia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.adapters.RvPathAdapter;
import ru.ixsalia.adapters.ScrollDisabledExpandableList;
import ru.ixsalia.adapters.SetupOrderListAdapter;
import ru.ixsalia.cards.BoundedBankCard;
import ru.ixsalia.cards.NotBoundedBankCard;
import ru.ixsalia.cards.PaymentCard;
import ru.ixsalia.commands.GetEquipmentListRequest;
import ru.ixsalia.commands.GetMixPayMethodsRequest;
import ru.ixsalia.commands.GetPayMethodsRequest;
import ru.ixsalia.commands.GetTariffsRequest;
import ru.ixsalia.commands.cards.GetCardBindingsRequest;
import ru.ixsalia.interfaces.DragDropHelper.OnStartDragListener;
import ru.ixsalia.interfaces.DragDropHelper.SimpleItemTouchHelperCallback;
import ru.ixsalia.interfaces.SetupCBPressedListener;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderTemplate;
import ru.ixsalia.structures.Tariff;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Serves as the route adapter's item listener, the add-address click handler, the options checkbox
 * listener and the drag starter, so RvPathAdapter and SetupOrderListAdapter call back into this
 * activity.
 */
public class EditTemplateActivity extends BaseActivity implements RvPathAdapter.OnItemListener, View.OnClickListener, SetupCBPressedListener, OnStartDragListener {

    /**
     * Keys of the per-row maps held in groupData and childData; ID_KEY holds a tariff id, an
     * option id or a pay method id depending on which group the row belongs to.
     */
    public static final String ID_KEY = "id";
    public static final String TEXT_KEY = "text";
    /**
     * Read only by setGroupData, which uses it for a group header in place of TEXT_KEY when the
     * first child row carries it.
     */
    public static final String GROUP_TEXT_KEY = "group_text";
    public static final String TEXT_DETAILS_KEY = "text_details";
    public static final String TYPE_KEY = "type";//type 1 - время, 2 - тариф, 3 - опция, 4 - способ оплаты
    /**
     * For tariff and payment the type string equals the group index plus two, which is how
     * setGroupData derives it.
     */
    public static final String TYPE_TIME = "1";
    public static final String TYPE_TARIFF = "2";
    public static final String TYPE_OPTION = "3";
    public static final String TYPE_PAYMENT = "4";
    public static final String NAME_KEY = "name";
    public static final String CHECKED_KEY = "checked";
    public static final String OPTION_ID_KEY = "option_id";
    /**
     * Request codes that onActivityResult branches on: EDIT writes the result back at EditedIndex,
     * ADD appends a point, PICK_CONTACT fills the phone field.
     */
    private static final int REQUEST_CODE_EDIT = 0;
    private static final int REQUEST_CODE_ADD = 1;
    private static final int REQUEST_CODE_REG = 2;
    private static final int REQUEST_CODE_PICK_CONTACT = 100;

    private AppSettings appSettings;

    private Toolbar toolbar;
    private CompositeSubscription compositeSubscription;
    private EditText etTemplateName;
    private View llSetupCheck;
    private ProgressBar pbLoading;
    private Button btnSaveTemplate;
    /**
     * One header map per group, index-aligned with childData; headers are replaced by remove and
     * add at the same index so positions stay 0 tariff, 1 options, 2 payment.
     */
    private ArrayList<Map<String, Object>> groupData = new ArrayList<>();
    /**
     * Choice rows per group, in the same order as groupData; child click handlers index it by
     * groupPosition and childPosition directly.
     */
    private ArrayList<ArrayList<Map<String, Object>>> childData = new ArrayList<>();
    /**
     * Each map holds exactly one entry, tariff id to tariff name, in the same order as tariffs.
     */
    private List<HashMap<String, Object>> tariffChildData = new ArrayList<>();
    /**
     * Raw equipment rows from the server response, each read for id, name and price.
     */
    private List<HashMap<String, Object>> equipmentChildData = new ArrayList<>();
    /**
     * Methods allowed for the current tariff, with online payment expanded into one entry per
     * card; rebuilt from payMethodsFull by getTariffPayMethods.
     */
    private List<GetPayMethodsRequest.PayMethod> payMethods = new ArrayList<>();

    /**
     * Binds the "group" key to the header TextView; child rows use the same mapping.
     */
    private String[] groupFrom = {"group"};
    private int[] groupTo = {R.id.tvSetupHeader};
    private String[] childFrom = {"group"};
    private int[] childTo = {R.id.tvSetupHeader};
    //СПИСОК ТОЧЕК ПРИ СОЗДАНИИ ЗАКАЗА
    private ArrayList<ClientAddress> items = new ArrayList<>();
    /**
     * The adapter works on the same items list as this activity, so every change to items is
     * followed by notifyDataSetChanged and onItemsChanged.
     */
    public RvPathAdapter rvPathAdapter;
    public RecyclerView rvPoints;
    /**
     * Position of the point sent to InputAddressActivity for editing; onActivityResult writes the
     * returned address back here.
     */
    private int EditedIndex = 0;
    private ItemTouchHelper mItemTouchHelper;
    private Long lastCbDate = System.currentTimeMillis();
    private Subscription orderInfoSubscription;
    private LinearLayout llPopup;
    /**
     * False until the user picks a tariff; decides whether getEquipement builds the whole list or
     * only replaces the options group.
     */
    private boolean updateEquip;
    private ScrollDisabledExpandableList list;
    private NestedScrollView svScroll;
    private TextView tvAddAddress, tvAddAddressHint;
    private View vAddAddress;
    private SetupOrderListAdapter adapter;
    private EditText etSetUpPhone, etSetUpComment, etReceiptEmail;
    private Switch cbPass, cbComment, cbReceiptEmail;
    private View llsetupAddCheck;
    private List<Tariff> tariffs = new ArrayList<>();
    /**
     * Complete pay method list from the server, shared by all tariffs; getTariffPayMethods filters
     * it per tariff.
     */
    private List<GetPayMethodsRequest.PayMethod> payMethodsFull = new ArrayList<>();
    /**
     * Pay method id that getTariffPayMethods expands into one choice per card in onlinePayOptions.
     */
    public static final String ONLINE_PAYMENT_ID = "4";
    private Map<String, List<GetMixPayMethodsRequest.MixPayMethod>> mixPayMethods = new HashMap<>();
    private RelativeLayout rlSetUpContent;
    /**
     * Bound cards followed by one NotBoundedBankCard entry, filled by loadOnlinePayOptions before
     * payment choices are built.
     */
    private List<PaymentCard> onlinePayOptions = new ArrayList<>();
    private ImageView ivPickContact;
    private View vComment;
    private View vReceiptEmail;

    /**
     * The template under edit, taken from the "template" extra or created empty; every selection
     * on this screen is written into it and saved as a whole.
     */
    private OrderTemplate template;
    /**
     * Option id to option name for ticked options, filled when the save button is pressed.
     */
    private Map<String, String> selectedEquipment = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be looked up by setupView before the listeners below and setupTemplateHeader
        // touch list, cbPass or rvPoints.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_template);
        appSettings = new AppSettings(getApplicationContext());
        toolbar = findViewById(R.id.toolbar);
        compositeSubscription = new CompositeSubscription();

        if (getIntent().hasExtra("template")) {
            template = (OrderTemplate) getIntent().getSerializableExtra("template");
        } else {
            template = new OrderTemplate();
        }

        setupToolBar();
        setupView();
        // Starts the asynchronous load chain; its callbacks arrive on the main thread after
        // onCreate returns, so nothing in onCreate may use adapter or childData.
        getTariffs();

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // тариф
                if (groupPosition == 0) {
                    // getViewByPosition with the group index returns the header row, whose text is
                    // updated at once before the adapter refresh.
                    TextView viewText = getViewByPosition(groupPosition, list).findViewById(R.id.tvSetupText);
                    viewText.setText(childData.get(groupPosition).get(childPosition).get(TEXT_KEY).toString());

                    // The tariff header is replaced with a fresh map holding the chosen name,
                    // keeping it at index 0.
                    groupData.remove(0);
                    Map<String, Object> m = new HashMap<>();
                    m.put(TYPE_KEY, TYPE_TARIFF);
                    m.put(TEXT_KEY, childData.get(groupPosition).get(childPosition).get(TEXT_KEY).toString());
                    groupData.add(0, m);

                    // When the chosen tariff's name, lowercased, equals this word, the options are
                    // left as they are; for any other tariff the first option row is reset to
                    // unchecked and put back at the same index.
                    String miniVenName = "минивэн";
                    if (childData.get(groupPosition).get(childPosition).get(TEXT_KEY).toString().toLowerCase().equals(miniVenName)) {
                    } else if (!childData.get(1).isEmpty()) {
                        Map<String, Object> map = childData.get(1).get(0);
                        map.put(CHECKED_KEY, "0");
                        childData.get(1).remove(0);
                        childData.get(1).add(0, map);
                    }

                    // tariffs and childData.get(0) come from the same list in the same order, so
                    // childPosition indexes both.
                    Tariff selectedTariff = tariffs.get(childPosition);
                    //список способов оплаты для тарифа
                    payMethods = getTariffPayMethods(selectedTariff);
                    // The payment list depends on the tariff, so it is rebuilt before its header
                    // is read. The header shows the first payment method of the new tariff, if it
                    // has any.
                    refreshPayMethodChildData();
                    //обновляем название группы для пункта "способ оплаты"
                    if (!payMethods.isEmpty()) {
                        groupData.get(2).put(TEXT_KEY, childData.get(2).get(0).get(TEXT_KEY).toString());
                    }
                    adapter.notifyDataSetChanged();
                    //сохранить тариф
                    setTariffId(selectedTariff);

                    // способ оплаты (первый пункт)
                    if (!payMethods.isEmpty()) {
                        // The first method of the new tariff becomes the stored payment choice so
                        // the template never keeps a method from the old tariff.
                        setOrderPay(0);
                    }

                    // дополнительное оборудование
                    updateEquip = true;
                    getEquipement();
                }

                //доп. оборудование
                if (groupPosition == 1) {
                    // Passes the opposite of the stored flag, so a tap toggles the row: a row
                    // holding "0" leads to onCheckBoxPressed(true) and is stored as "1".
                    onCheckBoxPressed(!"1".equals(childData.get(groupPosition).get(childPosition).get(CHECKED_KEY).toString()), childPosition);
                }

                // способ оплаты
                if (groupPosition == 2) {
                    Map<String, Object> childItem = childData.get(2).get(childPosition);
                    TextView viewText = getViewByPosition(groupPosition, list).findViewById(R.id.tvSetupText);
                    // Shows the chosen payment name in the header right away, then replaces the
                    // header map at index 2 so it survives the adapter refresh.
                    viewText.setText(childData.get(groupPosition).get(childPosition).get(TEXT_KEY).toString());

                    groupData.remove(2);
                    Map<String, Object> m = new HashMap<>();
                    m.put(TYPE_KEY, TYPE_PAYMENT);
                    m.put(TEXT_KEY, childData.get(groupPosition).get(childPosition).get(TEXT_KEY).toString());
                    groupData.add(2, m);
                    adapter.notifyDataSetChanged();
                    //способ оплаты
                    setOrderPay(childPosition);
                }

                // The options group stays open so several options can be ticked; tariff and
                // payment groups close after one pick, and any exception from collapsing is only
                // logged.
                if (groupPosition != 1) {
                    try {
                        list.collapseGroup(groupPosition);
                    } catch (Exception ex) {
                        Timber.e(ex, "SetupOrder");
                    }
                }
                // Returning false leaves the click unconsumed.
                return false;
            }
        });
        //чтобы не раскрывалось одновременно несколько списков, а только один
        list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapses every other group index up to groupData's size, so opening one group
                // closes the rest.
                for (int i = 0; i < groupData.size(); i++) {
                    if (i != groupPosition) {
                        list.collapseGroup(i);
                    }
                }
            }
        });

        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // A group at position 3 is always allowed to expand.
                if (groupPosition == 3) {
                    return false;
                }

                // A group with no child list or fewer than two choices consumes the click by
                // returning true, so it never expands.
                if (childData.get(groupPosition) == null || childData.get(groupPosition).size() < 2)
                    return true;

                return false;
            }
        });

        // The second-phone block is shown only while this switch is on; setupTemplateHeader turns
        // it on when the template already has a phone.
        cbPass.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                llsetupAddCheck.setVisibility(View.VISIBLE);
            } else {
                llsetupAddCheck.setVisibility(View.GONE);
            }
        });

        cbComment.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The comment and receipt email fields follow their switches the same way.
            vComment.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        cbReceiptEmail.setOnCheckedChangeListener((buttonView, isChecked) -> {
            vReceiptEmail.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        //настройка списка точек маршрута
        LinearLayoutManager llm = new LinearLayoutManager(rvPoints.getContext());
        rvPoints.setLayoutManager(llm);
        // The adapter receives items itself, so it sees every change made to that list here.
        rvPathAdapter = new RvPathAdapter(this, getApplicationContext(), items, rvPoints);
        rvPoints.setAdapter(rvPathAdapter);

        // Swipe and move handling come from SimpleItemTouchHelperCallback; this override only
        // delegates to it.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(rvPathAdapter) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                super.onSwiped(viewHolder, direction);
            }
        };
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(rvPoints);

        // Runs after rvPathAdapter exists because setupTemplateHeader notifies it.
        setupTemplateHeader();
    }

    /**
     * Fills the name field, the phone and comment switches and the route points from the template;
     * checking a switch also shows its block through the listeners set in onCreate.
     */
    private void setupTemplateHeader() {
        etTemplateName.setText(template.getTemplateName());
        if(etTemplateName.getText().length() > 0) {
            // Puts the cursor after the existing name so typing continues at the end.
            etTemplateName.setSelection(etTemplateName.getText().length());
        }
        if (!TextUtils.isEmpty(template.getClientPhone())) {
            cbPass.setChecked(true);
            etSetUpPhone.setText(template.getClientPhone());
        }
        if (!TextUtils.isEmpty(template.getComment())) {
            cbComment.setChecked(true);
            etSetUpComment.setText(template.getComment());
        }

        // Points are appended to items, and onItemsChanged then copies the list back into the
        // template.
        items.addAll(template.getPoints());
        onItemsChanged();
        rvPathAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the add-address label, the hint and the save button in step with the number of points
     * and stores a copy of items in the template.
     */
    private void onItemsChanged() {
        // With 0 points the label asks for the start address, with 1 it asks for the destination
        // and shows the hint, with 2 or more it offers adding another address.
        int stringRes = items.isEmpty() ? R.string.setup_order_add_from
                : items.size() == 1 ? R.string.setup_order_add_where
                : R.string.setup_order_add_address;
        tvAddAddress.setText(stringRes);
        tvAddAddressHint.setVisibility(items.size() == 1 ? View.VISIBLE : View.INVISIBLE);
        // A template needs at least one point before it can be saved.
        btnSaveTemplate.setEnabled(items.size() > 0);
        // A new list is passed, so later changes to items reach the template only through the next
        // call here.
        template.setPoints(new ArrayList<>(items));
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the route adapter when a drag handle is pressed, handing the row to
        // ItemTouchHelper.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onCheckBoxPressed(boolean checked, int childPosition) {
        TextView viewText = getViewByPosition(1, list).findViewById(R.id.tvSetupText);
        viewText.setText("Опции");

        // The literal key equals CHECKED_KEY, the key the save button and setupTemplateOptions
        // read.
        childData.get(1).get(childPosition).put("checked", checked ? "1" : "0");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vAddAddress:
                AddPoint();
                break;
        }
    }

    @Override
    public void pointDeleted() {
        rvPathAdapter.notifyDataSetChanged();
        onItemsChanged();
    }

    @Override
    public void pointMoved() {
        rvPathAdapter.notifyDataSetChanged();
        onItemsChanged();
    }

    @Override
    public void pointEdited(int position) {
        try {
            Intent intent = new Intent(this, InputAddressActivity.class);
            intent.putExtra("edit", true);
            intent.putExtra("address", items.get(position));
            intent.putExtra("TariffId", getTariffId());
            intent.putExtra("AddressTitle", getString(position == 0 ? R.string.address_title_from : R.string.address_title_to));
            // Stored before launching so the result can be written back at this position.
            EditedIndex = position;
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
            Toast toast = Toast.makeText(getApplicationContext(), "Проверьте ваше соединение с интернетом", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_EDIT) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("address")) {
                    ClientAddress address = (ClientAddress) data.getSerializableExtra("address");
                    // Replaces the point in place; count and order of points stay the same.
                    items.set(EditedIndex, address);
                    onItemsChanged();
                    rvPathAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, "адрес отсутствует", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == REQUEST_CODE_ADD) {
            if (resultCode == RESULT_OK) {
                // A new address is always appended at the end of the route.
                if (data.hasExtra("address")) {
                    ClientAddress address = (ClientAddress) data.getSerializableExtra("address");
                    items.add(address);
                    onItemsChanged();
                    rvPathAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == REQUEST_CODE_PICK_CONTACT) {
            if (resultCode == RESULT_OK && data != null) {
                Uri contactUri = data.getData();
                String phoneNumber = "";
                if (contactUri != null) {
                    // Only the phone number column of the picked row is read.
                    String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
                    Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        if(column > -1) {
                            phoneNumber = cursor.getString(column);
                            if (!TextUtils.isEmpty(phoneNumber)) {
                                // Strips whitespace, parentheses and hyphens, so "8 (123)
                                // 456-78-90" becomes "81234567890"; an empty result falls through
                                // to the dialog.
                                phoneNumber = phoneNumber.replaceAll("\\s|\\(|\\)|-", "");
                                if (!TextUtils.isEmpty(phoneNumber)) {
                                    etSetUpPhone.setText(phoneNumber);
                                    // Returning here skips the failure dialog below.
                                    return;
                                }
                            }
                        }
                    }
                }
                // Shown whenever no usable number came from the picked contact.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage("Не удалось получить контактные данные.")
                        .setPositiveButton("\u041e\u041a", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                alertDialog.show();
            }
        }
    }

    /**
     * Opens address input for a new point, titled "from" when the route is empty and "to"
     * otherwise; the result is appended in onActivityResult.
     */
    private void AddPoint() {
        try {
            Intent intent = new Intent(this, InputAddressActivity.class);
            intent.putExtra("edit", true);
            intent.putExtra("TariffId", getTariffId());
            intent.putExtra("AddressTitle", getString(items.size() == 0 ? R.string.address_title_from : R.string.address_title_to));
            startActivityForResult(intent, REQUEST_CODE_ADD);
        } catch (Exception e) {
            Toast toast = Toast.makeText(getApplicationContext(), "Проверьте ваше соединение с интернетом", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Builds one header per child list, creates the expandable list adapter and then applies the
     * template's saved choices; it runs once, after setChildData on the first equipment response.
     */
    private void setGroupData() {
        for (int i = 0; i < childData.size(); i++) {
            Map<String, Object> m = new HashMap<>();
            if (i != 1) {
                if (childData.get(i) == null || childData.get(i).isEmpty()) {
                    // Group type is the index plus two, so index 0 gives "2" (tariff) and index 2
                    // gives "4" (payment); an empty group gets an empty header text.
                    m.put(TYPE_KEY, "" + (i + 2));
                    m.put(TEXT_KEY, "");
                } else {
                    m.put(TYPE_KEY, "" + (i + 2));
                    m.put(TEXT_KEY, childData.get(i).get(0).containsKey(GROUP_TEXT_KEY) ? childData.get(i).get(0).get(GROUP_TEXT_KEY).toString() : childData.get(i).get(0).get(TEXT_KEY).toString());
                }
            } else {
                // The options header always starts as a fixed "not chosen" label whatever the
                // options list holds.
                m.put(TYPE_KEY, TYPE_OPTION);
                m.put(TEXT_KEY, "Не выбрано");
            }
            groupData.add(m);
        }
        adapter = new SetupOrderListAdapter(this, groupData, R.layout.setup_order_group, groupFrom, groupTo, childData, R.layout.setup_order_item1, childFrom, childTo);
        adapter.setupCBListener(this);
        list.setAdapter(adapter);
        list.setChildDivider(getResources().getDrawable(R.drawable.divider));
        try {
            // A failure while sizing the list is logged and the screen keeps its default height.
            setListViewHeightBasedOnChildren(list);
        } catch (Exception e) {
            Log.d("MINE", "я вылетел на setListViewHeightBasedOnChildren");
        }
        // A view holds one touch listener, so this replaces the one set in setupView: from now on
        // the scroll parent may intercept touches on the list.
        list.setOnTouchListener((v, event) -> {
            v.getParent().requestDisallowInterceptTouchEvent(false);
            return false;

        });
        // Must run after the adapter exists, because setupTemplateOptions looks up header views
        // and notifies the adapter.
        setupTemplateOptions();
    }

    /**
     * Appends the tariff, options and payment child lists to childData in that order, so each
     * lands at the index the click handlers expect.
     */
    private void setChildData() {
        // Second-level lists

        // -----------Тариф---------
        ArrayList<Map<String, Object>> childDataItem = new ArrayList<>();
        if (tariffChildData != null) {
            for (Map<String, Object> o : tariffChildData) {
                Map<String, Object> m = new HashMap<>();
                m.put(TYPE_KEY, TYPE_TARIFF);
                // Each tariff map has one entry, so its first key is the tariff id and its value
                // the display name.
                m.put(TEXT_KEY, o.get(o.keySet().toArray()[0].toString()).toString());
                m.put(ID_KEY, o.keySet().toArray()[0].toString());
                childDataItem.add(m);
            }
        }
        childData.add(childDataItem);

        // -----------Опции---------
        if (equipmentChildData != null && !equipmentChildData.isEmpty()) {
            childDataItem = new ArrayList<>();
            for (Map<String, Object> o : equipmentChildData) {
                Map<String, Object> m = new HashMap<>();
                m.put(TYPE_KEY, TYPE_OPTION);
                m.put(CHECKED_KEY, "0");
                m.put(ID_KEY, o.get(ID_KEY).toString());

                String name = o.get(NAME_KEY).toString();
                m.put(NAME_KEY, name);

                String strPrice = o.get("price").toString();
                // The price is parsed as a double and truncated, so "150.75" is shown as "Name
                // (150 ₽)".
                int price = (int)Double.parseDouble(strPrice);
                String text = name + " (" + price + " ₽)";
                m.put(TEXT_KEY, text);
                childDataItem.add(m);
            }
            childData.add(childDataItem);
        } else {
            // An empty list still takes index 1, keeping payment at index 2.
            childDataItem = new ArrayList<>();
            childData.add(childDataItem);
        }

        // -----------Способ оплаты---------
        childDataItem = new ArrayList<>();
        // The payment rows store the method id for the template and its option id, which for card
        // entries comes from the card.
        if (payMethods != null) {
            for (GetPayMethodsRequest.PayMethod o : payMethods) {
                Map<String, Object> m = new HashMap<>();
                m.put(TYPE_KEY, TYPE_PAYMENT);
                m.put(TEXT_KEY, o.getFullName());
                m.put(ID_KEY, o.getId());
                m.put(OPTION_ID_KEY, o.getOptionId());
                childDataItem.add(m);
            }
            childData.add(childDataItem);
        }
    }

    /**
     * Returns the on-screen row for a flat list position, or a view built by the adapter when that
     * position is scrolled out.
     */
    public View getViewByPosition(int pos, ExpandableListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        // With first visible 2 and 3 children on screen the visible range is 2 to 4, so position 3
        // maps to child index 1 and position 0 is built by the adapter.
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Looks up every view and attaches the listeners that do not depend on loaded data; the list
     * adapter is set later in setGroupData.
     */
    private void setupView() {
        etTemplateName = findViewById(R.id.etTemplateName);
        ImageView ivClearTemplateName = findViewById(R.id.ivClearTemplateName);
        ivClearTemplateName.setOnClickListener(view -> etTemplateName.setText(""));
        llSetupCheck = findViewById(R.id.llsetupCheck);
        pbLoading = findViewById(R.id.pbLoading);
        btnSaveTemplate = findViewById(R.id.btnSaveTemplate);
        // The save button copies the form into the template, stores it and closes the screen; an
        // empty name stops the save with a message.
        btnSaveTemplate.setOnClickListener((view) -> {
            String templateName = etTemplateName.getText().toString();
            if(TextUtils.isEmpty(templateName)) {
                Toast.makeText(this, "Укажите имя шаблона", Toast.LENGTH_LONG).show();
                return;
            }
            template.setTemplateName(templateName);
            //доп. услуги
            if(childData.get(1) != null && !childData.get(1).isEmpty()){
                for (Map<String, Object> map : childData.get(1)) {
                    if(map.get(CHECKED_KEY).toString().equals("1")) {
                        selectedEquipment.put(map.get(ID_KEY).toString(), map.get(NAME_KEY).toString());
                    }
                }
            }
            template.setAdditionalEquip(selectedEquipment);
            //комментарий
            if (cbComment.isChecked() && etSetUpComment.getText().length() > 0) {
                template.setComment(etSetUpComment.getText().toString());
            } else {
                template.setComment("");
            }
            //email для отправки чека
            if(cbReceiptEmail.isChecked() && etReceiptEmail.getText().length() > 0) {
                template.setReceiptEmail(etReceiptEmail.getText().toString());
            } else {
                template.setReceiptEmail("");
            }
            //кому еще
            if (cbPass.isChecked() && etSetUpPhone.getText().length() > 0) {
                template.setClientPhone(etSetUpPhone.getText().toString());
            } else {
                template.setClientPhone("");
            }

            // Order matters here: deleteTemplate with the order id runs first, then setTemplate
            // with the updated template, then the screen closes.
            AppSettings.deleteTemplate(template.getOrderId());
            AppSettings.setTemplate(template);
            finish();
        });
        llPopup = findViewById(R.id.llPopup);
        // An empty click listener makes the popup take clicks so they do not reach the views
        // beneath it.
        llPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        llsetupAddCheck = findViewById(R.id.llsetupAddCheck);
        // Hidden until the second-phone switch is turned on.
        llsetupAddCheck.setVisibility(View.GONE);
        cbPass = findViewById(R.id.cbSetupAnother);
        cbComment = findViewById(R.id.cbSetupComment);
        cbReceiptEmail = findViewById(R.id.cbReceiptEmail);
        vReceiptEmail = findViewById(R.id.vReceiptEmail);
        vComment = findViewById(R.id.vComment);
        etSetUpPhone = findViewById(R.id.etSetUpPhone);
        svScroll = findViewById(R.id.svScroll);
        tvAddAddressHint = findViewById(R.id.tv_add_address_hint);
        vAddAddress = findViewById(R.id.vAddAddress);
        tvAddAddress = findViewById(R.id.tvAddAddress);
        vAddAddress.setOnClickListener(this);

        etSetUpPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key on the phone field hides the keyboard and consumes the action;
                // other actions go on to the default handling.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });

        etSetUpComment = findViewById(R.id.etSetUpComment);
        etReceiptEmail = findViewById(R.id.etReceiptEmail);
        // The receipt email container starts hidden.
        findViewById(R.id.vReceiptEmailContainer).setVisibility(View.GONE);


        list = findViewById(R.id.elvSetup);
        rlSetUpContent = findViewById(R.id.rlSetUpContent);
        rlSetUpContent.setVisibility(View.VISIBLE);

        ivPickContact = findViewById(R.id.iv_pick_contact);
        ivPickContact.setOnClickListener(v -> pickContact());

        rvPoints = findViewById(R.id.rvPoints);
        list.setParent(svScroll);
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While this listener is set, touching the list stops the scroll parent from
                // taking over the gesture; setGroupData later replaces it.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;

            }
        });
    }

    private void pickContact() {
        // Restricting the picker to phone entries makes the returned URI point at a phone row,
        // whose NUMBER column onActivityResult reads.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
    }

    private void setupToolBar(){
        // Shows the up arrow, which onOptionsItemSelected handles as back.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Шаблон");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the save button for the progress bar; getTariffs shows it, and it is hidden in
     * getEquipement's completion or when the tariffs response has a failing code.
     */
    private void showLoading(){
        btnSaveTemplate.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
    }
    private void hideLoading(){
        btnSaveTemplate.setVisibility(View.VISIBLE);
        pbLoading.setVisibility(View.GONE);
    }

    /**
     * First step of the load chain: requests the tariff list, picks the template's tariff and
     * continues with getPaymentMethods.
     */
    private void getTariffs(){
        showLoading();
        final HashMap<String, Object> input = new HashMap<>();
        final HashMap<String, Object> output = new HashMap<>();
        Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // output collects every onNext map and is read only on completion; a "code" of "1"
                // means success.
                if (!output.isEmpty()) {
                    if (output.get("code").equals("1")) {
                        tariffs = (List<Tariff>) output.get("tariffs");

                        String tariffId = null;
                        // The template's own tariff id wins; an empty or null one falls back to
                        // the "TariffId" intent extra.
                        if(template != null && template.getTariffId() != null && template.getTariffId().length() > 0) {
                            tariffId = template.getTariffId();
                        } else {
                            tariffId = getIntent().getStringExtra("TariffId");
                        }

                        // Position 0 is used when no id is given or no tariff matches, so the
                        // first tariff becomes the default.
                        int tariffPosition = 0;
                        if (tariffId != null) {
                            for (int i = 0; i < tariffs.size(); i++) {
                                Tariff currentTariff = tariffs.get(i);
                                // An id matches a tariff by either its own id or its taxometr id.
                                if (currentTariff.getId().equals(tariffId) || currentTariff.getTaxometrTariffId().equals(tariffId)) {
                                    tariffPosition = i;
                                    break;
                                }
                            }
                        }

                        Tariff selectedTariff = tariffs.get(tariffPosition);

                        List<HashMap<String, Object>> tariffItems = new ArrayList<>();
                        for (Tariff tariff : tariffs) {
                            HashMap<String, Object> m = new HashMap<>();
                            // Each map holds one entry, tariff id to name, which setChildData
                            // turns into a row.
                            m.put(tariff.getId(), tariff.getName());
                            tariffItems.add(m);
                        }
                        tariffChildData = tariffItems;

                        // The id must be in the template before getPaymentMethods, because
                        // setTariffPayMethod and getEquipement read it back from there.
                        setTariffId(selectedTariff);
                        getPaymentMethods();
                    } else {
                        hideLoading();
                        Toast.makeText(EditTemplateActivity.this, "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(HashMap<String, Object> stringObjectHashMap) {
                output.putAll(stringObjectHashMap);
            }
        };
        input.clear();
        input.put("UserId", AppSettings.getUserId());
        input.put("SessionId", AppSettings.getSessionId());
        Subscription subscription = new GetTariffsRequest(input)
                .GetTariffsData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(subscription);
    }

    /**
     * Sets the list height to the sum of its group rows so the list lays out fully inside the
     * NestedScrollView instead of scrolling on its own.
     */
    public void setListViewHeightBasedOnChildren(ExpandableListView mListView) {
        if (adapter == null) {
            // pre-condition
            return;
        }
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(mListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int k = 0; k < 4; k++) {
            // Group views 0 to 3 are measured in turn, each call reusing the previous view as the
            // convert view.
            view = adapter.getGroupView(k, false, view, mListView);
            if (k == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = mListView.getLayoutParams();

        // Adds three divider heights for the gaps between four rows: rows of 48 px with 2 px
        // dividers give 4 × 48 + 3 × 2 = 198 px.
        params.height = totalHeight + (mListView.getDividerHeight() * (3));
        mListView.setLayoutParams(params);
        mListView.requestLayout();
    }

    /**
     * True when any method in the list has ONLINE_PAYMENT_ID.
     */
    private boolean hasOnlinePay(List<GetPayMethodsRequest.PayMethod> payMethods) {
        boolean result = false;
        for (GetPayMethodsRequest.PayMethod payment : payMethods) {
            if (payment.getId().equals(ONLINE_PAYMENT_ID)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Second step: loads every pay method; card bindings are requested only if online payment is
     * among them, then the tariff's methods are chosen.
     */
    private void getPaymentMethods() {
        final HashMap<String, Object> input = new HashMap<>();
        Subscriber<List<GetPayMethodsRequest.PayMethod>> subscriber = new Subscriber<List<GetPayMethodsRequest.PayMethod>>() {
            @Override
            public void onCompleted() {
                // An empty list or an error closes the screen with a message.
                if (payMethodsFull.size() > 0) {
                    if(hasOnlinePay(payMethodsFull)) {
                        loadOnlinePayOptions();
                    } else {
                        setTariffPayMethod();
                    }
                } else {
                    Toast.makeText(EditTemplateActivity.this, "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(EditTemplateActivity.this, "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onNext(List<GetPayMethodsRequest.PayMethod> methods) {
                // Each emitted list replaces the previous contents, so payMethodsFull holds the
                // last one.
                payMethodsFull.clear();
                payMethodsFull.addAll(methods);
            }
        };
        input.clear();
        input.put("UserId", AppSettings.getUserId());
        input.put("SessionId", AppSettings.getSessionId());
        Subscription subscription = new GetPayMethodsRequest(input)
                .GetPayMethodsData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(subscription);
    }

    /**
     * Loads the user's bound cards and appends one NotBoundedBankCard entry after them, then
     * continues with setTariffPayMethod; errors are logged.
     */
    private void loadOnlinePayOptions() {
        long userId = AppSettings.getUserId();
        Subscription subscription = new GetCardBindingsRequest(userId)
                .getCardBindingsData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    List<BoundedBankCard> bindedCards = response.getCards();
                    List<PaymentCard> cardsOptions = new ArrayList<>();
                    cardsOptions.addAll(bindedCards);
                    cardsOptions.add(new NotBoundedBankCard());
                    onlinePayOptions.clear();
                    onlinePayOptions.addAll(cardsOptions);
                    setTariffPayMethod();
                }, throwable -> {
                    Timber.e(throwable);
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Looks up the current tariff by its own id only and filters pay methods for it; with no match
     * a message is shown and payMethods keeps its old value, and getEquipement runs either way.
     */
    private void setTariffPayMethod() {
        String tariffId = getTariffId();
        Tariff currentTarif = null;
        for (Tariff tarif : tariffs) {
            if(tarif.getId().equals(tariffId)) {
                currentTarif = tarif;
                break;
            }
        }
        if(currentTarif == null) {
            Toast.makeText(this, "Ошибка при установке способов оплаты", Toast.LENGTH_SHORT).show();
        } else {
            payMethods = getTariffPayMethods(currentTarif);
        }

        getEquipement();
    }

    /**
     * Keeps the tariff's order of pay ids and uses the first full method with each id; ids missing
     * from payMethodsFull are skipped.
     */
    private List<GetPayMethodsRequest.PayMethod> getTariffPayMethods(Tariff tariff) {
        List<GetPayMethodsRequest.PayMethod> tariffPayMethods = new ArrayList<>();
        List<String> currentTariffPayIds = tariff.getTypePayIds();
        for (String payId : currentTariffPayIds) {
            for (GetPayMethodsRequest.PayMethod payMethodFull : payMethodsFull) {
                String id = payMethodFull.getId();
                if(id.equals(payId)) {
                    // online payment expands into one option per card
                    if(id.equals(ONLINE_PAYMENT_ID)) {
                        for (PaymentCard card : onlinePayOptions) {
                            tariffPayMethods.add(new GetPayMethodsRequest.PayMethod(payMethodFull.getId(), payMethodFull.getName(), card.getId(), card.getCardLabel()));
                        }
                    } else {
                        tariffPayMethods.add(payMethodFull);
                    }
                    break;
                }
            }
        }
        return tariffPayMethods;
    }

    private void setTariffId(Tariff tariff)
    {
        template.setTariffId(tariff.getId());
        template.setTariffName(tariff.getName());
    }

    private String getTariffId() {
        return template.getTariffId();
    }

    private void setOrderPay(int childPosition)
    {
        Map<String, Object> childItem = childData.get(2).get(childPosition);
        String payId = childItem.get(ID_KEY).toString();
        String name = childItem.get(TEXT_KEY).toString();


        template.setPayMethodId(payId);
        template.setPayMethodName(name);
        adapter.notifyDataSetChanged();
    }

    /**
     * Applies the template's saved choices to the freshly built list: tariff header and its
     * payment list, ticked options, and the payment header or a default first method.
     */
    private void setupTemplateOptions() {
        if(template.getTariffId() != null && !template.getTariffId().isEmpty()) {
            TextView viewText = getViewByPosition(0, list).findViewById(R.id.tvSetupText);
            // findTariffById accepts either the tariff id or its taxometr id, matching the lookup
            // in getTariffs.
            Tariff tariff = findTariffById(template.getTariffId());
            payMethods = getTariffPayMethods(tariff);
            refreshPayMethodChildData();
            setTariffId(tariff);
            viewText.setText(tariff.getName());
            groupData.remove(0);
            Map<String, Object> m = new HashMap<>();
            m.put(TYPE_KEY, TYPE_TARIFF);
            m.put(TEXT_KEY, tariff.getName());
            groupData.add(0, m);
            adapter.notifyDataSetChanged();
        }

        // Options whose id is among the template's saved equipment keys are marked ticked.
        Set<String> tempEquipIds = template.getAdditionalEquip().keySet();
        for (Map<String, Object> map : childData.get(1)) {
            if(tempEquipIds.contains(map.get(ID_KEY).toString())) {
                map.put(CHECKED_KEY, "1");
            }
        }

        // A saved payment name becomes the header; without one, the first method of the tariff is
        // chosen and stored.
        if(template.getPayMethodName() != null && !template.getPayMethodName().isEmpty()) {
            groupData.remove(2);
            Map<String, Object> m = new HashMap<>();
            m.put(TYPE_KEY, TYPE_PAYMENT);
            m.put(TEXT_KEY, template.getPayMethodName());
            groupData.add(2, m);
            adapter.notifyDataSetChanged();
        } else {
            if (payMethods != null && payMethods.size() > 0) {
                setOrderPay(0);
            }
        }


        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the payment child list at index 2 with rows built from payMethods; childData must
     * already hold at least three lists.
     */
    private void refreshPayMethodChildData() {
        childData.remove(2);
        ArrayList<Map<String, Object>> childDataItem = new ArrayList<>();
        if (payMethods != null) {
            for (GetPayMethodsRequest.PayMethod o : payMethods) {
                Map<String, Object> m = new HashMap<>();
                m.put(TYPE_KEY, TYPE_PAYMENT);
                m.put(TEXT_KEY, o.getFullName());
                m.put(ID_KEY, o.getId());
                m.put(OPTION_ID_KEY, o.getOptionId());
                childDataItem.add(m);
            }
            childData.add(2, childDataItem);
        }
    }

    /**
     * Returns the first tariff whose id or taxometr id equals the given id, or null when none
     * matches.
     */
    private Tariff findTariffById(String tariffId)
    {
        Tariff tariff = null;
        for (int i = 0; i < tariffs.size(); i++) {
            Tariff currentTariff = tariffs.get(i);
            if (currentTariff.getId().equals(tariffId) || currentTariff.getTaxometrTariffId().equals(tariffId)) {
                tariff = currentTariff;
                break;
            }
        }
        return tariff;
    }

    /**
     * Last step of the chain and also run after each tariff pick: loads equipment for the
     * template's current tariff and hides the loading state on completion.
     */
    private void getEquipement() {
        final HashMap<String, Object> input = new HashMap<>();
        final HashMap<String, Object> output = new HashMap<>();
        Subscriber<HashMap<String, Object>> subscriber = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                hideLoading();
                if (!output.isEmpty()) {
                    if (output.get("code").equals("1")) {
                        equipmentChildData = (List<HashMap<String, Object>>) output.get("equip");
                        // On the first load the whole list is built; after a tariff change only
                        // the options group at index 1 is replaced and the adapter refreshed.
                        if (!updateEquip) {
                            setChildData();
                            setGroupData();
                        } else {
                            childData.remove(1);
                            if (equipmentChildData != null) {
                                // This local list shadows the childData field, which is reached
                                // through EditTemplateActivity.this below.
                                ArrayList<Map<String, Object>> childData = new ArrayList<>();
                                for (Map<String, Object> option : equipmentChildData) {
                                    Map<String, Object> m = new HashMap<>();
                                    m.put(TYPE_KEY, TYPE_OPTION);
                                    m.put(CHECKED_KEY, "0");
                                    m.put(ID_KEY, option.get(ID_KEY).toString());
                                    String name = option.get(NAME_KEY).toString();
                                    m.put(NAME_KEY, name);
                                    String price = option.get("price").toString();
                                    // Here the raw price string is shown with a "P" suffix, unlike
                                    // setChildData, which truncates it to an integer.
                                    String text = name + " (" + price + "P)";
                                    m.put(TEXT_KEY, text);
                                    childData.add(m);
                                }
                                EditTemplateActivity.this.childData.add(1, childData);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        // A failing code or an empty response closes the screen with a message.
                        Toast.makeText(EditTemplateActivity.this, "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Toast.makeText(EditTemplateActivity.this, "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onError(Throwable e) {
                Toast.makeText(EditTemplateActivity.this, "Ошибка, попробуйте ещё раз.", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onNext(HashMap<String, Object> stringObjectHashMap) {
                output.putAll(stringObjectHashMap);
            }
        };
        input.clear();
        input.put("UserId", AppSettings.getUserId());
        input.put("SessionId", AppSettings.getSessionId());
        // The tariff id comes from the template, so it reflects setTariffId calls made before this
        // request.
        input.put("TariffId", getTariffId());
        Subscription subscription = new GetEquipmentListRequest(input)
                .GetEquipmentListData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        compositeSubscription.add(subscription);
    }
}
