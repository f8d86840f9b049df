/*
 * Builds history rows from a list of maps, each read by string keys such as statusCode, cost,
 * time, car and addresses, or marked by a separator key. getView uses the status code to pick
 * which fields to show, formats price and date-time through setupPrice and setupDateTime, and lays
 * out the addresses as a from line, a to line or a column of extra points, with text from
 * getAddressText. formatDate and formatTime turn the two halves of the time value into display
 * text and return an empty string when parsing fails. setData swaps the whole list and asks the
 * list view to redraw.
 */
package ru.ixsalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import ru.ixsalia.R;
import ru.ixsalia.activities.DetailedHistoryActivity;
import ru.ixsalia.structures.ClientAddress;

import timber.log.Timber;

public class ClientHistoryAdapter extends BaseAdapter {

    /**
     * Values are read with toString or cast to List<ClientAddress>, so statusCode and addresses
     * must be present on every non-separator row, and cost, time and car on the statuses that read
     * them.
     */
    private List<Map> data;
    private LayoutInflater inflater;

    public ClientHistoryAdapter(Context context, List<Map> data) {
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list reference rather than its contents, and notifies so the visible rows are
     * rebound.
     */
    public void setData(List<Map> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item across setData calls.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Map item = data.get(position);

        if (view == null) {
            // Выполняется один раз, при инициализации
            view = inflater.inflate(R.layout.item_history_seance, null);
        }
        // Каждый последующий вызов
        final TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
        // The views are looked up again on every call because no holder is kept on the row.
        final TextView tvDateTime = (TextView) view.findViewById(R.id.tvDateTime);
        final TextView tvFrom = (TextView) view.findViewById(R.id.tvFrom);
        final TextView tvTo = (TextView) view.findViewById(R.id.tvTo);
        final TextView tvCar = (TextView) view.findViewById(R.id.tvCar);
        LinearLayout linearLayoutPoints = (LinearLayout) view.findViewById(R.id.llPoints);


        // Point rows from this view's previous binding are dropped here; the loop below adds new
        // ones only when there are three or more addresses.
        linearLayoutPoints.removeAllViews();
        // A separator, a status in no branch below or an empty address list sets none of these.
        tvPrice.setText("");
        tvDateTime.setText("");
        tvCar.setText("");
        tvFrom.setText("");
        tvTo.setText("");

        if(!item.containsKey("separator")) {
            // Made visible first because the 5/6/7 branch hides it and a recycled view may still
            // be in that state.
            tvCar.setVisibility(View.VISIBLE);

            // Statuses 5, 6 and 7 show price and date-time and hide the car line.
            if(item.get("statusCode").equals("5") ||
                    item.get("statusCode").equals("6") ||
                    item.get("statusCode").equals("7") ) {
                // показать цену
                // показать дату/время
                setupPrice(item, tvPrice);
                tvCar.setVisibility(View.GONE);
                setupDateTime(item, tvDateTime);

            } else if (item.get("statusCode").equals("1") ||
                    item.get("statusCode").equals("14")) {
                // показать цену
                // показать дату/время
                setupPrice(item, tvPrice);
                setupDateTime(item, tvDateTime);

                // Statuses 1 and 14 always show the car value as it is.
                tvCar.setText(item.get("car").toString());

            }  else if (item.get("statusCode").equals("2") ||
                    item.get("statusCode").equals("3") ||
                    item.get("statusCode").equals("4") ||
                    item.get("statusCode").equals("8") ||
                    item.get("statusCode").equals("9") ||
                    item.get("statusCode").equals("11") ||
                    item.get("statusCode").equals("12") ||
                    item.get("statusCode").equals("18") ) {
                // показать цену
                // показать дату/время

                setupPrice(item, tvPrice);
                setupDateTime(item, tvDateTime);

                // In this group a car value that is blank after trimming falls back to a status
                // text from DetailedHistoryActivity.getStatus.
                if(!item.get("car").toString().trim().isEmpty())
                    tvCar.setText(item.get("car").toString());
                else
                {
                    // Stays null when the key is absent; otherwise it is true for "true" in any
                    // letter case or for "1". For example, "1" gives false from Boolean.valueOf
                    // but true from the second test, while "0" gives false from both.
                    Boolean distributeNow = null;
                    if (item.containsKey("DistributeNow")){
                        String distributeNowStr = item.get("DistributeNow").toString();
                        distributeNow = Boolean.valueOf(distributeNowStr) || "1".equals(distributeNowStr);
                    }

                    tvCar.setText(DetailedHistoryActivity.getStatus(item.get("statusCode").toString(), distributeNow));
                }
            }

            // добавляем адреса
            List<ClientAddress> addresses = (List<ClientAddress>) item.get("addresses");
            if(!addresses.isEmpty()) {
                ClientAddress addressFrom = addresses.get(0);
                // One address gives only the from line; two give from and to lines; three or more
                // put the first on the from line and every later one, the last included, into
                // llPoints with tvTo hidden. Four addresses, for example, give one from line and
                // three point rows.
                if(addresses.size() == 1) {
                    tvTo.setVisibility(View.GONE);
                    linearLayoutPoints.setVisibility(View.GONE);
                    tvFrom.setText(getAddressText(addressFrom));
                } else if (addresses.size() == 2) {
                    tvTo.setVisibility(View.VISIBLE);
                    linearLayoutPoints.setVisibility(View.GONE);
                    tvFrom.setText(getAddressText(addressFrom));
                    tvTo.setText(getAddressText(addresses.get(1)));
                } else {
                    tvTo.setVisibility(View.GONE);
                    linearLayoutPoints.setVisibility(View.VISIBLE);
                    tvFrom.setText(getAddressText(addressFrom));
                    for(int i = 1; i < addresses.size(); i++) {
                        ClientAddress address = addresses.get(i);
                        // Inflated without a parent, so the row has no layout params of its own;
                        // the params set after addView replace the defaults the LinearLayout gives
                        // it and add a bottom margin of standard_margin_min under each point.
                        TextView tvAddress = (TextView) inflater.inflate(R.layout.item_history, null);
                        if(i == addresses.size() - 1) {
                            tvAddress.setText(getAddressText(address));
                        } else {
                            tvAddress.setText(getAddressText(address));
                        }
                        linearLayoutPoints.addView(tvAddress);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.bottomMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen.standard_margin_min);

                        tvAddress.setLayoutParams(params);
                    }
                }

            }
        }
        return view;
    }

    private void setupPrice(Map item, TextView tvPrice) {
        // The cost is printed through its toString with no number formatting, followed by a space
        // and the common_rub string.
        tvPrice.setText(String.format("%s %s", item.get("cost").toString(), tvPrice.getResources().getString(R.string.common_rub)));
    }

    private void setupDateTime(Map item, TextView tvDateTime) {
        // The time value is split at "T": the part before it goes to formatDate, and the part
        // after it, cut at the first ".", goes to formatTime. A value with no "T" has no index 1,
        // and this line throws.
        String dateTime = String.format("%s, %s",
            formatDate(item.get("time").toString().split("T")[0]),
            formatTime(item.get("time").toString().split("T")[1].split(Pattern.quote("."))[0]));

        tvDateTime.setText(dateTime);
    }

    /**
     * Builds up to two lines: an institution line, then street and house number. Type and name
     * together give "Type [Name]", a name alone gives just the name, and a type without a name
     * gives no institution line. The house number always gets a ", " prefix, so street S and
     * number H give "S, H", and an empty street gives ", H".
     */
    private String getAddressText(ClientAddress address)
    {
        StringBuilder sb = new StringBuilder();

        ClientAddress.InstitutionInfo institutionInfo = address.getInstitutionInfo();

        if((!institutionInfo.getTypeName().isEmpty()) &&
                (!institutionInfo.getInstName().isEmpty()))
        {
            sb.append(String.format("%s [%s]", institutionInfo.getTypeName(),
                    institutionInfo.getInstName()));
            sb.append("\n");
        } else if(!institutionInfo.getInstName().isEmpty()) {

            sb.append(institutionInfo.getInstName());
            sb.append("\n");
        }

        if(!address.getStreetName().isEmpty())
            sb.append(address.getStreetName());
        if(!address.getHomeNum().isEmpty()) {
            sb.append(", ");
            sb.append(address.getHomeNum());
        }
        return sb.toString();
    }


    /**
     * Drops the year when the date falls in the current year by the device clock, showing only day
     * and month name; dates in other years keep the year. Month names follow the default locale,
     * and a date that fails to parse is logged and gives an empty string.
     */
    private String formatDate(String date) {
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        SimpleDateFormat sdfTarget1 = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
        SimpleDateFormat sdfTarget2 = new SimpleDateFormat("dd MMMM", Locale.getDefault());



        try {
            // parse the string into Date object
            Date dateDate = sdfSource.parse(date);

            // The current year must be read before setTime overwrites the calendar with the parsed
            // date.
            Calendar calendar = Calendar.getInstance();

            int yearCurrent = calendar.get(Calendar.YEAR);
            calendar.setTime(dateDate);
            if(yearCurrent == calendar.get(Calendar.YEAR)) {
                return sdfTarget2.format(dateDate);
            } else{
                return sdfTarget1.format(dateDate);
            }

        } catch (Exception e) {
            Timber.e(e);
            return "";
        }
    }

    /**
     * Keeps the hours and minutes of an "HH:mm:ss" string, so "09:41:07" gives "09:41"; a parse
     * failure is logged and gives an empty string.
     */
    private String formatTime(String time)
    {
            SimpleDateFormat sdfSource = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            SimpleDateFormat sdfTarget = new SimpleDateFormat("HH:mm", Locale.getDefault());

        try {
            Date dateDate = sdfSource.parse(time);
            return sdfTarget.format(dateDate);


        } catch (Exception e) {
            Timber.e(e);
            return "";
        }
    }
}
