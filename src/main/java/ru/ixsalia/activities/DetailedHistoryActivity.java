/*
 * Shows one order from the trip history. onCreate fetches the order with GetOrderRequest, and the
 * reply fills the map markers, the route polyline and the detail views. The map arrives
 * asynchronously, so the loaded points and route are kept in fields, and onMapReady can draw them
 * whichever comes first. While the screen is resumed, the order status is polled every
 * ORDER_STATUS_REFRESH_PERIOD seconds and may hand off to the car-search screen. Card payment is a
 * chain: beginCardPay gets a form URL, PaymentWebActivity shows it, and onActivityResult calls
 * verifyCardPay with the stored response.
 */
package ru.ixsalia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.activities.cards.PaymentWebActivity;
import ru.ixsalia.activities.details.HistoryAddressesAdapter;
import ru.ixsalia.commands.CancelOrderRequest;
import ru.ixsalia.commands.GetOrderRequest;
import ru.ixsalia.commands.GetOrderStatusRequest;
import ru.ixsalia.commands.GetPayMethodsRequest;
import ru.ixsalia.commands.cards.BeginCardPayRequest;
import ru.ixsalia.commands.cards.VerifyCardPayRequest;
import ru.ixsalia.fragments.ActiveSeancesFragment;
import ru.ixsalia.map.AbstractMapActivity;
import ru.ixsalia.map.MapOverlayUtils;
import ru.ixsalia.structures.ClientAddress;
import ru.ixsalia.structures.OrderPathPoint;
import ru.ixsalia.structures.Tariff;
import ru.ixsalia.structures.TemplateUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Subscriptions are split by lifetime: pauseResumeSubscriptions and orderStatusSubscription are
 * dropped in onPause, while destroySubscriptions is cleared only in onDestroy.
 */
public class DetailedHistoryActivity extends BaseActivity implements OnMapReadyCallback
{
    /**
     * Request code for PaymentWebActivity; an OK result for it in onActivityResult starts
     * verifyCardPay.
     */
    private final static int REQUEST_CODE_PAY = 100;
    /**
     * Request code handled in onActivityResult: an OK result shows the cancellation toast, flags
     * the history for refresh and closes this screen.
     */
    private final static int REQUEST_CODE_CANCEL = 200;
    /**
     * Время (в секундах), через которое будет вызываться GetOrderStatus для одной записи в истории
     */
    private final static int ORDER_STATUS_REFRESH_PERIOD = 10;
    /**
     * Intent extra: when true, status polling still updates the label but never redirects to the
     * car-search screen.
     */
    public static final String KEY_DISABLE_STATUS_REFRESH = "KEY_DISABLE_STATUS_REFRESH";

    /**
     * Spinner shown in place of vMain while the order loads; setOrderLoading keeps exactly one of
     * the two visible.
     */
    private ProgressBar pbOrderLoading;

    private Toolbar toolbar;
    // Layouts
    private ScrollView vMain;
    private RecyclerView rvAddresses;
    private View vEquipments;
    private View vPay;
    private View vClient;
    private View vComment;
    private FloatingActionButton fabOptions;
    private FloatingActionButton fabRating;
    private View btnCancelOrder;
    private View btnPay;
    private ProgressBar pbPayLoading;

    // Text views
    private TextView tvTariff;
    private TextView tvDate;
    private TextView tvAuto;
    private TextView tvDriver;
    private TextView tvPrice;
    private TextView tvPayMethod;
    private TextView tvEquipments;

    private AppSettings appSettings;
    private final HashMap<String, Object> outputs = new HashMap<>();
    private final HashMap<String, Object> inputs = new HashMap<>();
    private Subscription subscription;
    /**
     * The current polling subscription; monitorOrderStatus unsubscribes the previous one before
     * replacing it, and onPause stops it.
     */
    private Subscription orderStatusSubscription;
    /**
     * Holds the card-pay verification started from onActivityResult, which must outlive a pause;
     * it is unsubscribed only in onDestroy.
     */
    private final CompositeSubscription destroySubscriptions = new CompositeSubscription();
    /**
     * The last begin-pay response, kept so onActivityResult can pass its operation id and bank
     * order id to verifyCardPay once the payment page returns.
     */
    private BeginCardPayRequest.Response cardPayResponse;

    /**
     * Null until onMapReady; setupMapPoints and setupOrderRoute log a warning and return while it
     * is null.
     */
    @Nullable
    private GoogleMap googleMap;
    /**
     * The route currently drawn, removed before a new one is added so that routes do not stack.
     */
    private Polyline routePolyline;

    /**
     * Marker positions from the loaded order, kept so onMapReady can draw them when the map
     * becomes ready after the load.
     */
    @Nullable
    private List<LatLng> points;

    /**
     * Route from the loaded order, kept for the same reason as points.
     */
    @Nullable
    private List<LatLng> routePoints;

    /**
     * Extra equipment from the order reply. A LinkedHashMap keeps the reply's order, both for the
     * text shown and for the templates built from it.
     */
    private LinkedHashMap<String, String> additionalEquip = new LinkedHashMap<>();
    private static final long SYNC_PERIOD_MILLIS = 10000;
    /**
     * An unsubscribed CompositeSubscription unsubscribes anything added to it later, so onResume
     * replaces this one after each onPause has cleared it.
     */
    private CompositeSubscription pauseResumeSubscriptions = new CompositeSubscription();
    /**
     * Rating kept as a string: "0" means none yet and shows the empty-star icon; setRating gets it
     * through Integer.parseInt.
     */
    private String evaluation = "0";
    private String evaluationText = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_history);
        pbOrderLoading = findViewById(R.id.pbLoading);
        vMain = findViewById(R.id.vMain);
        appSettings = new AppSettings(getApplicationContext());

        String orderId = getOrderId();
        String userKey = getUserKey();
        // The main content stays hidden behind the spinner until the reply has filled every view.
        setOrderLoading(true);
        loadOrder(orderId, userKey);
    }

    private void loadOrder(final String orderId, final String userKey)
    {
        final HashMap<String, Object> params = new HashMap<>();
        // The user id comes from the key getUserKey picks, which is either the intent's extra or
        // the current user.
        params.put("UserId", AppSettings.getUserId(userKey));
        params.put("OrderId", orderId);
        Subscription subscription = new GetOrderRequest(params)
            .GetOrderData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(outputs ->
                           {
                               // Any code other than "1", including a missing one, counts as
                               // failure; this branch shows the dialog without hiding the spinner.
                               if (!"1".equals(outputs.get("code")))
                               {
                                   showOrderLoadFailedDialog();
                               }
                               else
                               {
                                   if (outputs.containsKey("EquipmentsMap"))
                                   {
                                       // The reply's values are untyped, so this cast assumes a
                                       // String-to-String map.
                                       Map<String, String> equipmentsMap = (Map<String, String>) outputs.get("EquipmentsMap");
                                       additionalEquip = new LinkedHashMap<>(equipmentsMap);
                                   }

                                   if (outputs.containsKey("EvaluationInt"))
                                   {
                                       // getValueOrNull returns null when the key maps to null;
                                       // setupView then skips setRating.
                                       evaluation = getValueOrNull(outputs, "EvaluationInt");
                                   }
                                   if (outputs.containsKey("EvaluationText"))
                                   {
                                       evaluationText = getValueOrNull(outputs, "EvaluationText");
                                   }

                                   // Draw the route on the map and save coordinate info
                                   List<OrderPathPoint> path = (List<OrderPathPoint>) outputs.get("Path");
                                   // Path points are converted to LatLng in order. setupMapPoints
                                   // returns early if the map is not ready yet, and onMapReady
                                   // later draws from the saved points.
                                   points = Stream.of(path).map(point -> new LatLng(point.lat, point.lon)).toList();
                                   setupMapPoints(points);

                                   // OrderRoute already holds LatLng values; a null or empty list
                                   // draws no polyline.
                                   List<LatLng> orderRoute = (List<LatLng>)outputs.get("OrderRoute");
                                   routePoints = orderRoute;
                                   setupOrderRoute(googleMap, orderRoute);

                                   // Every value passes through getValueOrNull, so an absent key
                                   // arrives as null. The equipment text joins the map's values
                                   // with newlines: reduce starts from "" and puts '\n' before
                                   // each value, then trim removes the leading one. So values x
                                   // and y give "x\ny", and an empty map gives "", which hides the
                                   // equipment block.
                                   setupView(orderId, (List<ClientAddress>) outputs.get("Addresses"),
                                             getValueOrNull(outputs, "TimeOn"),
                                             getValueOrNull(outputs, "Car"),
                                             getValueOrNull(outputs, "GosNumber"),
                                             getValueOrNull(outputs, "Driver"),
                                             getValueOrNull(outputs, "Cost"),
                                             getValueOrNull(outputs, "PayMethodId"),
                                             getValueOrNull(outputs, "PayMethodName"),
                                             getValueOrNull(outputs, "CrossMoney"),
                                             getValueOrNull(outputs, "TariffId"),
                                             getValueOrNull(outputs, "TariffName"),
                                             Stream.of(additionalEquip.values()).reduce("", (acc, v) -> acc + '\n' + v).trim(),
                                             getValueOrNull(outputs, "OnlinePay"),
                                             getValueOrNull(outputs, "OnlineMoney"),
                                             getValueOrNull(outputs, "ClientName"),
                                             getValueOrNull(outputs, "ClientPhone"),
                                             getValueOrNull(outputs, "Comment"));
                                   // Content is shown only after setupView has filled it.
                                   setOrderLoading(false);
                               }
                           },
                       e -> {
                           // The error path hides the spinner before showing the dialog and logs
                           // the cause.
                           setOrderLoading(false);
                           showOrderLoadFailedDialog();
                           Timber.e(e, "GetOrder error");
                       });
        // Added to the composite that exists during onCreate; onResume swaps in a fresh composite
        // after this.
        pauseResumeSubscriptions.add(subscription);
    }

    private String getOrderId()
    {
        // Null when the extra is absent. Callers pass it on unchanged, and onActivityResult parses
        // it with Long.valueOf.
        return getIntent().getStringExtra("OrderId");
    }

    private String getUserKey()
    {
        // Lets the intent choose which stored user the requests are made for; without the extra
        // the current user is used.
        return getIntent().hasExtra("UserKey")
               ? getIntent().getStringExtra("UserKey")
               : AppSettings.getCurrentUserKey();
    }

    protected void setupOrderRoute(@Nullable GoogleMap map, @Nullable List<LatLng> orderRoute)
    {
        // Before onMapReady there is nothing to draw on; onMapReady calls back here with
        // routePoints.
        if (googleMap == null)
        {
            Timber.w("Map not ready");
            return;
        }
        // Removing the previous polyline means repeated calls, once from the load and once from
        // onMapReady, leave only one route.
        if (routePolyline != null)
        {
            routePolyline.remove();
        }

        // createRoutePolyline builds the options from the whole list; a null or empty route leaves
        // the map with none.
        if (orderRoute != null && orderRoute.size() > 0)
        {
            routePolyline = map.addPolyline(AbstractMapActivity.createRoutePolyline(this, orderRoute));
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stops card-pay verification, the only work added to this composite, before the activity
        // is torn down.
        destroySubscriptions.unsubscribe();
        super.onDestroy();
    }

    private void setupToolbar()
    {
        // Hides the logo and clears the custom title text; the formatted date is set afterwards
        // through the action bar's setTitle.
        toolbar = findViewById(R.id.toolbarMain);
        ImageView ivLogo = toolbar.findViewById(R.id.iVlogo);
        ivLogo.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        // Enables the Up arrow, which onOptionsItemSelected handles by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        final TextView tvTitle = toolbar.findViewById(R.id.tvTitle);
        tvTitle.setText("");
        ViewCompat.setElevation(toolbar, 10);
    }

    private void setupOrderStatus(@NonNull String currentStatus,
                                  boolean willDriverAssignedNow)
    {
        // Text and color come from the same static helpers, so label and color agree for each
        // code. The primitive flag is boxed, so it is never null on this path.
        TextView tvStatus = findViewById(R.id.tvStatus);
        String statusText = getStatus(currentStatus, willDriverAssignedNow);
        tvStatus.setText(statusText);
        tvStatus.setTextColor(getResources().getColor(getStatusColorCode(currentStatus, willDriverAssignedNow)));
    }

    private void setupView(String orderId,
                           List<ClientAddress> addresses,
                           String date,
                           String car,
                           String gosNumber,
                           String driver,
                           String cost,
                           String payType,
                           String payTypeText,
                           String crossMoney,
                           String tariffId,
                           String tariffText,
                           String equipments,
                           String onlinePay,
                           String onlineMoney,
                           String clientName,
                           String clientPhone,
                           String comment)
    {
        // Runs on each successful load: it looks up every view, requests the map and binds all
        // click handlers.
        setupToolbar();
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                                                .findFragmentById(R.id.map);
        // onMapReady arrives later and draws the points and route that loadOrder saved.
        mapFragment.getMapAsync(this);
        rvAddresses = findViewById(R.id.rvAddresses);
        tvTariff = findViewById(R.id.tvTariff);
        tvDate = findViewById(R.id.tvDate);
        tvAuto = findViewById(R.id.tvAuto);
        tvEquipments = findViewById(R.id.tvEquipments);
        vEquipments = findViewById(R.id.vEquipments);
        btnCancelOrder = findViewById(R.id.btnCancelOrder);
        tvDriver = findViewById(R.id.tvDriver);
        tvPrice = findViewById(R.id.tvPrice);
        tvPayMethod = findViewById(R.id.tvPayMethod);
        fabOptions = findViewById(R.id.fabOptions);
        FloatingActionButton fabScroll = findViewById(R.id.fabScroll);
        fabRating = findViewById(R.id.fabRating);
        vPay = findViewById(R.id.vPay);
        vClient = findViewById(R.id.vClient);
        vComment = findViewById(R.id.vComment);
        btnPay = findViewById(R.id.btnPay);
        pbPayLoading = findViewById(R.id.pbPayLoading);

        HistoryAddressesAdapter adapter = new HistoryAddressesAdapter(addresses);
        rvAddresses.setAdapter(adapter);

        // The date must contain a 'T'. The part before it goes to formatDate. The part after it is
        // cut at the first '.' and goes to formatTime, so yyyy-MM-ddTHH:mm:ss.SSS becomes day and
        // month (plus the year when it is not the current one) and HH:mm. Pattern.quote is needed
        // because split takes a regex, where a bare '.' matches any character. Without a 'T',
        // index 1 of the first split throws.
        String dateNew = formatDate(date.split("T")[0]) + " " + formatTime(date.split("T")[1].split(Pattern.quote("."))[0]);

        tvDate.setText(dateNew);
        getSupportActionBar().setTitle(dateNew);

        // The plate number is added in bold on a second line, and only when a car name is present.
        if (car != null && !car.isEmpty())
        {
            tvAuto.setText(car);
            if (gosNumber != null) tvAuto.setText(Html.fromHtml(car + "<br><b>" + gosNumber + "</b>"));
        }
        else
        {
            tvAuto.setText("-");
        }

        if (driver != null) tvDriver.setText(driver);
        else tvDriver.setText("-");

        // The cost is shown as received, followed by the currency string; the same text goes to
        // the rating screen.
        String finalPrice = cost + " " + getString(R.string.common_rub);
        tvPrice.setText(finalPrice);

        String finalPayMethod = payTypeText;
        // CrossMoney holds two amounts separated by '/'. For "500/300" the method text gets " (500
        // X / 300 X)" appended, where X is the currency string. Any other number of parts leaves
        // the text unchanged. intValueExact throws ArithmeticException for an amount with a
        // nonzero fraction.
        if (crossMoney != null && crossMoney.length() > 0)
        {
            String[] moneySplits = crossMoney.split("/");
            if (moneySplits.length == 2)
            {
                BigDecimal bdCash = new BigDecimal(moneySplits[0]);
                BigDecimal bdOnline = new BigDecimal(moneySplits[1]);
                String rub = getString(R.string.common_rub);
                finalPayMethod += String.format(" (%d %s / %d %s)", bdCash.intValueExact(), rub, bdOnline.intValueExact(), rub);
            }
        }
        tvPayMethod.setText(finalPayMethod);

        // The pay block appears only when OnlinePay is "ONLINE" and OnlineMoney is present; the
        // button then pays exactly that amount.
        if ((onlinePay != null) && (onlineMoney != null))
        {
            if ("ONLINE".equals(onlinePay))
            {
                final BigDecimal bdOnlineMoney = new BigDecimal(onlineMoney);
                vPay.setVisibility(View.VISIBLE);
                // orderId must be numeric, because Long.parseLong runs on each tap and throws
                // NumberFormatException otherwise.
                btnPay.setOnClickListener(v -> beginCardPay(Long.parseLong(orderId), bdOnlineMoney));
            }
            else
            {
                vPay.setVisibility(View.GONE);
            }
        }
        else
        {
            vPay.setVisibility(View.GONE);
        }

        // evaluation is either the reply's value or the default "0"; parseInt throws on a
        // non-numeric value.
        if (evaluation != null && !evaluation.isEmpty())
        {
            setRating(Integer.parseInt(evaluation));
        }

        // Actions go by list position: 0 saves a template, while 1 and 2 open SetupOrderActivity
        // with a template built from this order. The last flag of TemplateUtils.create is true
        // only for 2, so reordering the array changes which action runs.
        fabOptions.setOnClickListener(v -> {
            androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setItems(R.array.order_actions, (dialogInterface, which) -> {
                        if(which == 0) {
                                saveTemplate(orderId, addresses, new Tariff(tariffId, tariffText),
                                        new GetPayMethodsRequest.PayMethod(payType, payTypeText),
                                        additionalEquip);
                            }
                        else if (which == 1 || which == 2) {
                            startActivity(new Intent(this, SetupOrderActivity.class)
                                    .putExtra("data", TemplateUtils.create(orderId, addresses, new Tariff(tariffId, tariffText),
                                            new GetPayMethodsRequest.PayMethod(payType, payTypeText), additionalEquip,
                                            which == 2)));
                        }
                    }).create();
            // requestWindowFeature must come before show. The attributes then place the dialog at
            // the bottom right, offset by the two margins, with a 0.2 dim behind it.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.x = getResources().getDimensionPixelSize(R.dimen.standard_margin_x2);
            params.y = getResources().getDimensionPixelSize(R.dimen.standard_margin_x4);
            params.flags = params.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.2f;
            alertDialog.show();
        });

        // Opens the order's messages and passes the formatted date along with the ids.
        fabScroll.setOnClickListener(v -> {
            Intent intent = new Intent(DetailedHistoryActivity.this, OrderMessagesActivity.class);
            intent.putExtra("trip_date", dateNew);
            intent.putExtra("OrderId", orderId);
            intent.putExtra("UserId", AppSettings.getUserId());
            startActivity(intent);
        });

        // Passes the current rating and text to RatingActivity, and the result under request code
        // 8585 updates them. addresses must not be empty, since get(0) is always read.
        fabRating.setOnClickListener(v -> {
            Intent intent = new Intent(DetailedHistoryActivity.this, RatingActivity.class);
            intent.putExtra("trip_date", dateNew);
            intent.putExtra("price", finalPrice);
            // A single-address order has no "to": it is left empty.
            intent.putExtra("from", addresses.get(0).getStreetAndHomeNum());
            intent.putExtra("to", addresses.size() > 1 ? addresses.get(1).getStreetAndHomeNum() : "");
            intent.putExtra("EvaluationInt", evaluation);
            intent.putExtra("EvaluationText", evaluationText);
            intent.putExtra("OrderId", orderId);
            intent.putExtra("UserId", AppSettings.getUserId());
            startActivityForResult(intent, 8585);
        });

        // Cancelling is offered only when the caller marked the order active with the "active"
        // extra.
        if (getIntent().getBooleanExtra("active", false))
        {
            btnCancelOrder.setVisibility(View.VISIBLE);
        }
        else
        {
            btnCancelOrder.setVisibility(View.GONE);
        }
        // cancelOrder runs only from the confirmation dialog's positive button.
        btnCancelOrder.setOnClickListener(v -> {
            new AlertDialog.Builder(DetailedHistoryActivity.this)
                .setMessage(R.string.cancel_order_confirmation)
                .setPositiveButton(R.string.confirmation_yes,
                                   (d, w) -> cancelOrder(orderId))
                .setNegativeButton(R.string.confirmation_no,
                                   (d, w) -> d.dismiss()
                ).show();
        });

        // Заполняем тарифы и доп.параметры
        tvTariff.setText(tariffText);
        // The block is hidden when the equipment text is null, empty or only whitespace.
        if (equipments != null)
        {
            if (TextUtils.isEmpty(equipments) || TextUtils.isEmpty(equipments.trim()))
            {
                vEquipments.setVisibility(View.GONE);
            }
            else
            {
                vEquipments.setVisibility(View.VISIBLE);
                tvEquipments.setText(equipments);
            }
        }
        else
        {
            vEquipments.setVisibility(View.GONE);
        }
        // The client block hides only when both name and phone are empty; when just one is
        // present, trim removes the extra space.
        if (TextUtils.isEmpty(clientName) && TextUtils.isEmpty(clientPhone))
        {
            vClient.setVisibility(View.GONE);
        }
        else
        {
            TextView tvClient = vClient.findViewById(R.id.tvClient);
            tvClient.setText((clientName + " " + clientPhone).trim());
            vClient.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(comment))
        {
            TextView tvComment = vComment.findViewById(R.id.tvComment);
            tvComment.setText(comment);
            vComment.setVisibility(View.VISIBLE);
        }
        else
        {
            vComment.setVisibility(View.GONE);
        }
    }

    /**
     * True for status codes 2, 3, 4 and 9; any other code, including unknown ones, gives false. A
     * null status makes the string switch throw NullPointerException.
     */
    static public boolean isCarAssigned(String currentStatus)
    {
        switch (currentStatus)
        {
            case "2":
            case "3":
            case "4":
            case "9":
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps a status code to its label. For 8 and 12 the flag chooses among three labels, so null
     * is a state of its own. Unknown codes give an empty string. Codes 1 and 14 share a label, as
     * do 5, 6 and 7; 11 matches 8/12 with false, and 18 matches 8/12 with null.
     */
    static public String getStatus(String currentStatus,
                                   Boolean willDriverAssignedNow)
    {
        switch (currentStatus)
        {
            case "8":
            case "12":
                if (willDriverAssignedNow == null)
                {
                    return "Заказ отложен";
                }
                else if (willDriverAssignedNow)
                {
                    return "Поиск автомобиля";
                }
                else
                {
                    return "Принят";
                }
            case "2":
                return "Машина едет к клиенту";
            case "3":
                return "Машина ожидает";
            case "9":
                return "Машина на адресе";
            case "4":
                return "Клиент в машине";
            case "1":
                return "Завершен";
            case "5":
            case "6":
            case "7":
                return "Отменен";
            case "11":
                return "Принят";
            case "14":
                return "Завершен";
            case "18":
                return "Заказ отложен";
        }
        return "";
    }

    /**
     * Color resource for the same codes as getStatus. For 8 and 12 only null gives rose; true and
     * false both give green, although getStatus labels them differently. Unknown codes get the
     * primary text color.
     */
    static public int getStatusColorCode(String currentStatus,
                                         Boolean willDriverAssignedNow)
    {
        switch (currentStatus)
        {
            case "9":
            case "2":
            case "3":
            case "4":
            case "1":
            case "11":
            case "14":
                return R.color.green;

            case "5":
            case "6":
            case "7":
                return R.color.rose;

            case "8":
            case "12":
                if (willDriverAssignedNow == null)
                {
                    return R.color.rose;
                }
                else
                {
                    return R.color.green;
                }
            case "18":
                return R.color.rose;
            default:
                return R.color.colorPrimaryText;
        }
    }

    /**
     * First payment step. The response is stored before branching so onActivityResult can verify
     * it. On success the pay spinner stays shown until the payment page returns. Every other
     * outcome hides the spinner and shows a dialog, preferring the server's own message.
     */
    private void beginCardPay(long orderId, BigDecimal cost)
    {
        setPayLoading(true);
        // The Optional argument is left empty, and the success and failure URLs are
        // PaymentWebActivity's constants.
        Subscription subscription = new BeginCardPayRequest(AppSettings.getUserId(getUserKey()), orderId, Optional.empty(), cost, PaymentWebActivity.SUCCESS_URL,
                PaymentWebActivity.FAILURE_URL).getBeginCardPayData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response ->
                       {
                           cardPayResponse = response;
                           // Continuing needs all three: API success, error code 0 and a non-empty
                           // form URL.
                           if (response.isApiSuccess() && response.getErrorCode() == 0 && !TextUtils.isEmpty(response.getFormUrl()))
                           {
                               // Continue
                               startActivityForResult(PaymentWebActivity.getCallingIntent(this, getString(R.string.payment_web_screen_title_order_payment),
                                                                                          response.getFormUrl()), REQUEST_CODE_PAY);
                           }
                           else if (!TextUtils.isEmpty(response.getErrorMessage()))
                           {
                               setPayLoading(false);
                               showPaymentDialog(response.getErrorMessage());
                           }
                           else
                           {
                               setPayLoading(false);
                               showPaymentDialog(getString(R.string.order_details_screen_begin_pay_error));
                           }

                       },
                       err -> {
                           setPayLoading(false);
                           showPaymentDialog(getString(R.string.order_details_screen_begin_pay_error));
                           Timber.e(err);
                       });
        pauseResumeSubscriptions.add(subscription);
    }

    /**
     * Second payment step, run after the page returned OK. It goes into destroySubscriptions
     * because onActivityResult runs before onResume. At that point pauseResumeSubscriptions is
     * still the composite unsubscribed in onPause, and adding to it would cancel the request at
     * once.
     */
    private void verifyCardPay(long orderId, long operationId, String bankOrderId)
    {
        setPayLoading(true);
        final Subscription subscription = new VerifyCardPayRequest(AppSettings.getUserId(getUserKey()), orderId, operationId, bankOrderId).getVerifyCardPayData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response ->
                       {
                           setPayLoading(false);
                           if (response.isApiSuccess() && response.getErrorCode() == 0)
                           {
                               // Success
                               showPaymentDialog(getString(R.string.order_details_screen_payment_successful));
                               // A confirmed payment hides the whole pay block on this screen.
                               vPay.setVisibility(View.GONE);
                           }
                           else if (!TextUtils.isEmpty(response.getErrorMessage()))
                           {
                               showPaymentDialog(response.getErrorMessage());
                           }
                           else
                           {
                               showPaymentDialog(getString(R.string.order_details_screen_begin_pay_error));
                           }

                       },
                       err -> {
                           setPayLoading(false);
                           showPaymentDialog(getString(R.string.order_details_screen_begin_pay_error));
                           Timber.e(err);
                       });
        destroySubscriptions.add(subscription);
    }

    /**
     * Swaps the spinner and the main scroll view so exactly one of them is visible.
     */
    private void setOrderLoading(boolean isLoading)
    {
        if (isLoading)
        {
            pbOrderLoading.setVisibility(View.VISIBLE);
            vMain.setVisibility(View.GONE);
        }
        else
        {
            pbOrderLoading.setVisibility(View.GONE);
            vMain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the pay button's space in the layout while the spinner shows.
     */
    private void setPayLoading(boolean isLoading)
    {
        if (isLoading)
        {
            pbPayLoading.setVisibility(View.VISIBLE);
            btnPay.setVisibility(View.INVISIBLE);
        }
        else
        {
            pbPayLoading.setVisibility(View.GONE);
            btnPay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for every payment outcome, success included, under the same title.
     */
    private void showPaymentDialog(String message)
    {
        new AlertDialog.Builder(this)
            .setTitle(R.string.order_details_screen_payment_declined_title)
            .setMessage(message)
            .setPositiveButton("OK", (d, w) -> d.dismiss())
            .show();
    }

    /**
     * Refuses a second template for an order id that is already stored. Otherwise it stores a
     * template built with the last flag false and confirms with a toast.
     */
    private void saveTemplate(final String orderId, final List<ClientAddress> addresses,
                              final Tariff tariff, final GetPayMethodsRequest.PayMethod payMethod,
                              final HashMap<String, String> equipment)
    {
        for (final String savedOrderId : AppSettings.getListOrderId())
            if (savedOrderId.equals(orderId))
            {
                Toast.makeText(this, "Шаблон уже существует", Toast.LENGTH_SHORT).show();
                return;
            }

        AppSettings.setTemplate(TemplateUtils.create(orderId, addresses,
                                                     tariff, payMethod,
                                                     equipment, false));
        Toast.makeText(this, "Шаблон сохранен", Toast.LENGTH_SHORT).show();
    }

    /**
     * Parses yyyy-MM-dd. A date in the current year is shown as day and month name, and any other
     * year adds the year. Month names follow the default locale. A parse failure is logged and
     * returns "", which leaves only the time in the label.
     */
    private String formatDate(String sDate)
    {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat withYearFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        SimpleDateFormat withoutYearFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
        try
        {
            Date date = inputFormat.parse(sDate);
            // The current year is read before setTime replaces the calendar's time with the order
            // date.
            Calendar calendar = Calendar.getInstance();
            int yearNow = calendar.get(Calendar.YEAR);
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);

            if (yearNow == year)
            {
                return withoutYearFormat.format(date);
            }
            else
            {
                return withYearFormat.format(date);
            }
        }
        catch (Exception ex)
        {
            Timber.e(ex);
            return "";
        }
    }

    /**
     * Drops the seconds, HH:mm:ss in and HH:mm out; input that fails to parse is logged and gives
     * "".
     */
    private String formatTime(String sTime)
    {
        SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try
        {
            return outputFormat.format(inputFormat.parse(sTime));
        }
        catch (Exception ex)
        {
            Timber.e(ex);
            return "";
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home (Up) finishes the screen; super is still called for every item.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels the order on the server. The anonymous subscriber keeps the last onNext result and
     * judges it in onCompleted, so it needs onNext to have filled the map with a "code". Code "1"
     * shows success, flags history for refresh and closes the screen; any other code is shown in
     * the error toast.
     */
    private void cancelOrder(final String orderId)
    {
        final HashMap<String, Object> params = new HashMap<>();
        final HashMap<String, Object> outputs = new HashMap<>();

        Subscriber subscriber = new Subscriber<HashMap<String, Object>>()
        {
            @Override
            public void onCompleted()
            {
                if (outputs.get("code").toString().equals("1"))
                {
                    Toast.makeText(getApplicationContext(), "Заказ успешно отменён", Toast.LENGTH_SHORT).show();
                    AppSettings.setShouldRefreshHistory(true);
                    finish();
                }
                else {

                    Toast.makeText(getApplicationContext(), "Ошибка при отмене заказа: " + (outputs.get("code").toString()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Throwable e)
            {
                Toast.makeText(getApplicationContext(), "Ошибка при отмене заказа", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNext(HashMap<String, Object> result)
            {
                outputs.clear();
                outputs.putAll(result);
            }
        };


        params.clear();
        params.put("UserId", AppSettings.getUserId(getUserKey()));
        params.put("OrderId", orderId);
        Subscription subscription = new CancelOrderRequest(params)
            .CancelOrderData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(subscriber);
        // Tied to the pause/resume composite, so a pause before the reply drops it along with its
        // toasts.
        pauseResumeSubscriptions.add(subscription);
    }

    /**
     * Polls the order status while the activity is resumed: onResume starts polling and onPause
     * stops it.
     */
    private void monitorOrderStatus(final String orderId)
    {
        final HashMap<String, Object> params = new HashMap<>();
        // onNext copies each response into this map and reads it: repeatWhen never lets
        // onCompleted through.
        final HashMap<String, Object> outputs = new HashMap<>();

        params.put("UserId", AppSettings.getUserId(getUserKey()));
        params.put("OrderId", orderId);
        // Only one poll runs at a time; a repeated call replaces the earlier one.
        if (orderStatusSubscription != null)
        {
            orderStatusSubscription.unsubscribe();
        }
        // After each completed request, repeatWhen resubscribes 10 seconds later. retryWhen turns
        // each error into a 10-second timer and then resubscribes, so request errors are retried
        // instead of ending the poll.
        orderStatusSubscription = new GetOrderStatusRequest(params)
            .GetOrderStatusData()
            .repeatWhen(completed -> completed.delay(ORDER_STATUS_REFRESH_PERIOD, TimeUnit.SECONDS))
            .retryWhen(throwable -> throwable.flatMap(err -> Observable.timer(ORDER_STATUS_REFRESH_PERIOD, TimeUnit.SECONDS)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<HashMap<String, Object>>()
            {
                @Override
                public void onNext(HashMap<String, Object> result)
                {
                    outputs.clear();
                    outputs.putAll(result);
                    // Only replies with code "1" update the label; other replies are ignored until
                    // the next poll.
                    if (outputs.containsKey("code") && outputs.get("code").equals("1"))
                    {
                        boolean willDriverAssignedNow;
                        if (outputs.containsKey("DistributeNow"))
                        {
                            String distributeNow = outputs.get("DistributeNow").toString();
                            // DistributeNow counts as true for "true" in any letter case or for
                            // "1". Any other value, or a missing key, means false: "1" gives true,
                            // while "0" or "no" gives false.
                            willDriverAssignedNow = Boolean.valueOf(distributeNow) || "1".equals(distributeNow);
                        }
                        else
                        {
                            willDriverAssignedNow = false;
                        }
                        // StatusCode must be present when code is "1"; its string form feeds both
                        // the label and the redirect check.
                        String statusCode = outputs.get("StatusCode").toString();
                        setupOrderStatus(statusCode, willDriverAssignedNow);

                        if (!getIntent().getBooleanExtra(KEY_DISABLE_STATUS_REFRESH, false))
                        {
                            // Redirects only when the status is one of the search statuses and the
                            // driver is to be assigned now. The search screen opens and this one
                            // finishes, and the resulting onPause ends the poll.
                            if (ActiveSeancesFragment.SEARCH_AUTO_STATUSES.contains(statusCode) && willDriverAssignedNow)
                            {
                                // заказ в поиске авто, открываем экран поиска автомобиля
                                startActivity(SearchAutoActivity.createIntent(DetailedHistoryActivity.this, orderId));
                                finish();
                            }
                        }
                    }
                }

                @Override
                public void onError(Throwable e)
                {
                    // Request errors are retried above, so they do not reach here.
                    Timber.e(e);
                    Toast.makeText(getApplicationContext(), "error " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCompleted()
                {
                }
            });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Polling restarts on every resume, including the first one after onCreate.
        monitorOrderStatus(getOrderId());
        pauseResumeSubscriptions = new CompositeSubscription();
    }

    @Override
    protected void onPause()
    {
        // Stops polling and the requests added since the last onResume.
        if (orderStatusSubscription != null)
            orderStatusSubscription.unsubscribe();
        if (pauseResumeSubscriptions != null)
            pauseResumeSubscriptions.unsubscribe();

        // Unregisters the local broadcast receiver, if one is set, while the screen is paused.
        if (receiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        super.onPause();
    }

    /**
     * Builds a multi-line address. The institution line is "type [name]" when both are present, or
     * just the name when only the name is. Then come street and house number: street S with number
     * N gives "S, N", and an empty street with a number gives ", N".
     */
    private String getAddressText(ClientAddress addr)
    {
        StringBuilder sb = new StringBuilder();
        ClientAddress.InstitutionInfo institution = addr.getInstitutionInfo();
        if (!institution.getTypeName().isEmpty() && !institution.getInstName().isEmpty())
        {
            sb.append(String.format("%s [%s]", institution.getTypeName(), institution.getInstName()));
            sb.append("\n");
        }
        else if (!institution.getInstName().isEmpty())
        {
            sb.append(institution.getInstName());
            sb.append("\n");
        }
        if (!addr.getStreetName().isEmpty())
        {
            sb.append(addr.getStreetName());
        }
        if (!addr.getHomeNum().isEmpty())
        {
            sb.append(", ");
            sb.append(addr.getHomeNum());
        }
        return sb.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Dispatches on the request code; super is still called afterwards for every result.
        switch (requestCode)
        {
            case REQUEST_CODE_PAY:
                if (resultCode == Activity.RESULT_OK)
                {
                    // Without a stored begin-pay response there is nothing to verify, so only the
                    // pay spinner is reset.
                    if (cardPayResponse != null)
                    {
                        verifyCardPay(Long.valueOf(getOrderId()), cardPayResponse.getOperationId(), cardPayResponse.getBankOrderId());
                    }
                    else
                    {
                        setPayLoading(false);
                    }
                }
                else
                {
                    // Any result other than OK, such as backing out of the payment page, is
                    // reported as a payment error.
                    showPaymentDialog(getString(R.string.order_details_screen_payment_error));
                    setPayLoading(false);
                }

                break;
            case REQUEST_CODE_CANCEL:
                if (resultCode == Activity.RESULT_OK)
                {
                    Toast.makeText(getApplicationContext(), "Заказ успешно отменён", Toast.LENGTH_SHORT).show();
                    AppSettings.setShouldRefreshHistory(true);
                    finish();
                }
                break;
            // Rating result. A missing EvaluationInt keeps the current rating as the default.
            // evaluationText is replaced by the returned string, which can be null.
            case 8585:
                if (resultCode == Activity.RESULT_OK)
                {
                    evaluation = String.valueOf(data.getIntExtra("EvaluationInt", Integer.parseInt(evaluation)));
                    evaluationText = data.getStringExtra("EvaluationText");
                    setRating(Integer.parseInt(evaluation));
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the value's toString, or null when the key is absent or maps to null.
     */
    private String getValueOrNull(final HashMap<String, Object> input, final String key)
    {
        return (input.containsKey(key) && input.get(key) != null)
               ? input.get(key).toString()
               : null;
    }

    @Override
    public void onMapReady(@Nullable GoogleMap map)
    {
        // The map is stored first because setupMapPoints and setupOrderRoute check this field.
        googleMap = map;

        // If the order loaded before the map, its saved points and route are drawn now; otherwise
        // loadOrder draws them when its reply arrives.
        if (points != null)
        {
            setupMapPoints(points);
        }
        if (routePoints != null)
        {
            setupOrderRoute(map, routePoints);
        }
    }

    /**
     * Adds markers without clearing the map, so each call adds a new set. One point gets an "A"
     * marker and a fixed zoom of 16, since a single point gives bounds with no extent. An empty
     * list reaches build() with no points, where LatLngBounds.Builder throws
     * IllegalStateException.
     */
    private void setupMapPoints(@NonNull List<LatLng> points)
    {
        if (googleMap == null)
        {
            Timber.w("Map not ready");
            return;
        }

        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        if (points.size() == 1)
        {
            Bitmap icon = MapOverlayUtils.createMarkerDrawable("A", getResources(), R.drawable.ic_map_location_history, false).getBitmap();
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
            googleMap.addMarker(new MarkerOptions().position(points.get(0)).icon(bitmapDescriptor));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 16));
        }
        else
        {
            for (int i = 0; i < points.size(); i++)
            {
                final LatLng point = points.get(i);
                boundsBuilder.include(point);
                // The last of two or more points gets the finish flag and every earlier point gets
                // a letter; with three points that is two lettered markers and the flag.
                if (i != 0 && i == points.size() - 1)
                {
                    Bitmap icon = MapOverlayUtils.createMarkerDrawable("", getResources(), R.drawable.ic_finish_flag, false).getBitmap();
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
                    googleMap.addMarker(new MarkerOptions().position(point).icon(bitmapDescriptor));
                }
                else
                {
                    // Cyrillic letter labels starting from 'А' (1040)
                    Bitmap icon = MapOverlayUtils.createMarkerDrawable(String.valueOf((char) (1040 + i)), getResources(), R.drawable.ic_map_location_history, false).getBitmap();
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
                    googleMap.addMarker(new MarkerOptions().position(point).icon(bitmapDescriptor));
                }
            }
            // Passing the width and height explicitly lets newLatLngBounds run before the map view
            // has been laid out; the last argument is the padding.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), getResources().getDisplayMetrics().widthPixels,
                                                                     getResources().getDimensionPixelSize(R.dimen.history_map_height),
                                                                     getResources().getDimensionPixelSize(R.dimen.standard_margin_x3)));
        }
    }

    /**
     * Ratings 1 to 5 choose the matching star icon; 0 and any other value show the empty-star
     * icon.
     */
    private void setRating(int rating)
    {
        switch (rating)
        {
            case 1:
                fabRating.setImageResource(R.drawable.ic_star_1);
                break;
            case 2:
                fabRating.setImageResource(R.drawable.ic_star_2);
                break;
            case 3:
                fabRating.setImageResource(R.drawable.ic_star_3);
                break;
            case 4:
                fabRating.setImageResource(R.drawable.ic_star_4);
                break;
            case 5:
                fabRating.setImageResource(R.drawable.ic_star_5);
                break;
            default:
                fabRating.setImageResource(R.drawable.ic_star_0);
        }
    }
}
