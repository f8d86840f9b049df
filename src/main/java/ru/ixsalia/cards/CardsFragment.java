/*
 * Shows the user's bonus card, bound bank cards and default payment choices as one mixed list, and
 * runs the flows that bind, unbind and top up cards through network requests. Each request runs on
 * the io scheduler and reports back on the main thread. Its subscription goes into one composite
 * that onDestroy cancels, and setLoading swaps the list and the progress bar around it. Binding
 * and deposit open PaymentWebActivity for a result, and onActivityResult then either reloads the
 * bindings or verifies the payment using the response that beginCardPay stored. The default
 * payment type and card id live in AppSettings: dialogs, row clicks and spinner picks write them,
 * and CardsAdapter reads them again on every bind.
 */
package ru.ixsalia.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ixsalia.AppSettings;
import ru.ixsalia.KeyboardHelper;
import ru.ixsalia.R;
import ru.ixsalia.activities.cards.PaymentWebActivity;
import ru.ixsalia.commands.cards.BeginCardPayRequest;
import ru.ixsalia.commands.cards.BindCardRequest;
import ru.ixsalia.commands.cards.GetCardBindingsRequest;
import ru.ixsalia.commands.cards.UnbindCardRequest;
import ru.ixsalia.commands.cards.VerifyCardPayRequest;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class CardsFragment extends Fragment {
    /**
     * onActivityResult uses these two codes to tell which web screen has returned: card binding or
     * bonus card deposit.
     */
    private static final int REQUEST_CODE_BIND_CARD = 100;
    private static final int REQUEST_CODE_DEPOSIT = 200;

    public static final String TAG = "CardsFragment";

    /**
     * Holds every request subscription. onDestroy can then cancel them all at once, so no callback
     * reaches the views of a fragment that is gone.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Both views are assigned in onViewCreated and must exist before setLoading is called.
     * setLoading always shows exactly one of the two.
     */
    RecyclerView rvCards;
    ProgressBar pbLoading;

    /**
     * Holds the bound cards from the last successful load. getNewCards diffs against it after a
     * bind, and the deposit dialog reads it. The CARD_ONLINE PaymentTypeItem holds this same list
     * instance, so each reload clears and refills it in place.
     */
    private List<BoundedBankCard> loadedBankCards = new ArrayList<>();

    /**
     * Holds the last begin-pay response. onActivityResult needs its operation id and bank order id
     * to verify a deposit once the web screen returns OK.
     */
    private BeginCardPayRequest.Response depositResponse;

    /**
     * Creates the fragment with an empty arguments bundle. No other setup is needed because all
     * data comes from AppSettings and the requests.
     */
    public static CardsFragment create() {
        Bundle args = new Bundle();
        CardsFragment fragment = new CardsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cards, container, false);
    }

    @Override
    public void onDestroy() {
        // Unsubscribing before super stops any pending request callback from running against views
        // that are being torn down.
        subscriptions.unsubscribe();

        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.rvCards = view.findViewById(R.id.rvCards);
        this.rvCards.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        // This view is looked up by the id pbLoadingCards, not by the field name.
        this.pbLoading = (ProgressBar) view.findViewById(R.id.pbLoadingCards);

        // Passing false means the first load never compares card lists and never offers the
        // default card dialog.
        this.loadCardBindings(false);
    }



    /**
     * All three permission checks use the same rule: the user is neither an agent nor an org
     * client. If any one of them changes, loadCardBindings lays out different sections.
     */
    private boolean getCanDeposit() {
        return !AppSettings.getIsAgent() && !AppSettings.getIsOrgClient();
    }

    private boolean getCanBindCard() {
        return !AppSettings.getIsAgent() && !AppSettings.getIsOrgClient();
    }

    private boolean getShowPaymentPriority() {
        return !AppSettings.getIsAgent() && !AppSettings.getIsOrgClient();
    }



    /**
     * Builds the list of sources as the bound cards followed by one NotBoundedBankCard. That extra
     * entry is always there, so the size is 1 only when no card is bound; the source picker is
     * then skipped and the amount is asked for directly. With two bound cards the picker shows
     * three entries.
     */
    private void depositBonusCard() {
        List<PaymentCard> paymentCards = new ArrayList<>();
        paymentCards.addAll(this.loadedBankCards);
        paymentCards.add(new NotBoundedBankCard());

        if (paymentCards.size() == 1) {
            this.showDepositAmountDialog(amount -> {
                this.beginCardPay(paymentCards.get(0), amount);
            });
        } else {
            this.showDepositCardDialog(paymentCards);
        }
    }



    /**
     * Turns loading on and leaves it on after a successful response. onActivityResult turns it off
     * when the web screen returns.
     */
    private void bindNewCard() {
        this.setLoading(true);
        BindCardRequest req = new BindCardRequest(AppSettings.getUserId(), "ru", PaymentWebActivity.SUCCESS_URL, PaymentWebActivity.FAILURE_URL);
        Subscription sub = req.getBindCardData().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(
                        response -> {
                            // Success needs all three of an API success flag, error code 0 and a
                            // non-empty form URL. Otherwise the server's message is shown if it
                            // has one, or else a generic bind error.
                            if (response.isApiSuccess() && response.getErrorCode() == 0 && !TextUtils.isEmpty(response.getFormUrl())) {
                                Intent intent = PaymentWebActivity.getCallingIntent(this.getContext(), this.getString(R.string.payment_web_screen_title_bind), response.getFormUrl());
                                this.startActivityForResult(intent, REQUEST_CODE_BIND_CARD);

                            } else if (!TextUtils.isEmpty(response.getErrorMessage())) {
                                this.setLoading(false);
                                this.showInfoDialog(response.getErrorMessage());

                            } else {
                                this.setLoading(false);
                                this.showInfoDialog(this.getString(R.string.cards_screen_bind_request_error));

                            }
                        },

                        e -> {
                            this.setLoading(false);
                            this.showInfoDialog(this.getString(R.string.cards_screen_bind_request_error));
                            Timber.e(e);
                        });

        this.subscriptions.add(sub);
    }

    /**
     * Asks the server to drop the card's binding, then reloads the whole list on success instead
     * of removing the row locally.
     */
    private void unbindCard(BoundedBankCard card) {
        this.setLoading(true);
        UnbindCardRequest req = new UnbindCardRequest(AppSettings.getUserId(), card.getBindingId());
        Subscription sub = req.getUnbindCardData().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(
                        response -> {
                            if (response.isApiSuccess() && response.getErrorCode() == 0) {
                                // loadCardBindings turns loading on and off by itself, so this
                                // branch does not clear it.
                                this.loadCardBindings(false);

                            } else if (!TextUtils.isEmpty(response.getErrorMessage())) {
                                this.setLoading(false);
                                this.showInfoDialog(response.getErrorMessage());

                            } else {
                                this.setLoading(false);
                                this.showInfoDialog(this.getString(R.string.cards_screen_unbind_request_error));

                            }
                        },

                        e -> {
                            this.setLoading(false);
                            this.showInfoDialog("Ошибка при отвязывании карты.");
                            Timber.e(e);
                        });

        this.subscriptions.add(sub);
    }

    /**
     * Shows a one-button message dialog. Every error and result in this screen is reported through
     * it.
     */
    private void showInfoDialog(String text) {
        new AlertDialog.Builder(this.getContext()).
                setMessage(text).
                setPositiveButton("OK", (di, i) -> {
                    di.dismiss();
                }).
                show();
    }



    /**
     * bindSuccess is true only when the bind web screen returned OK. Only then is the new list
     * compared with the old one to offer the new card as default.
     */
    private void loadCardBindings(boolean bindSuccess) {
        this.setLoading(true);
        GetCardBindingsRequest req = new GetCardBindingsRequest(AppSettings.getUserId());
        Subscription sub = req.getCardBindingsData().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(
                        response -> {
                            List<BoundedBankCard> loadedCards = response.getCards();

                            if (bindSuccess) {
                                // The diff must run before the clear below. If loadedBankCards
                                // were refilled first, no card would look new. The prompt appears
                                // only for exactly one new card; with zero (say, a card that was
                                // already bound) or several, the user gets no prompt.
                                Set<BoundedBankCard> newCards = this.getNewCards(this.loadedBankCards, loadedCards);
                                if (newCards.size() == 1) {
                                    this.showDefaultCardDialog(newCards.iterator().next());
                                }
                            }

                            this.loadedBankCards.clear();
                            this.loadedBankCards.addAll(loadedCards);

                            // Order of items: the bonus section and bonus card come first. Then,
                            // if allowed, the bank card section and one row per bound card. Then,
                            // if allowed, the priority section and the payment type rows. A null
                            // deposit action hides that section's button.
                            List<Object> cardItems = new ArrayList<>();
                            cardItems.add(new Section(
                                    this.getString(R.string.cards_screen_section_bonus_cards),
                                    this.getCanDeposit() ? this::depositBonusCard : null,
                                    this.getString(R.string.cards_screen_button_deposit),
                                    false));

                            cardItems.add(new BonusCard(
                                    AppSettings.getCardNumber(),
                                    AppSettings.getCardTypeId(),
                                    AppSettings.getCardTypeName(),
                                    new BigDecimal(AppSettings.getUserBonus())));

                            if (this.getCanBindCard()) {
                                cardItems.add(new Section(
                                        this.getString(R.string.cards_screen_section_bank_cards),
                                        this::bindNewCard,
                                        this.getString(R.string.cards_screen_add_card),
                                        true));
                                // Bound cards go in as their own objects, so the adapter gives
                                // them view type 2 with the card menu.
                                cardItems.addAll(loadedCards);
                            }

                            if (this.getShowPaymentPriority()) {
                                cardItems.add(new Section(
                                        this.getString(R.string.cards_screen_section_priority),
                                        null,
                                        null,
                                        true));

                                if (this.getCanBindCard()) {
                                    // The online card row appears only when at least one card is
                                    // bound, and it starts with the first card selected. It shares
                                    // loadedBankCards instead of taking a copy.
                                    if (this.loadedBankCards.size() > 0) {
                                        cardItems.add(new PaymentTypeItem(
                                                PaymentType.CARD_ONLINE,
                                                this.getString(R.string.cards_screen_payment_type_card_online),
                                                this.loadedBankCards,
                                                0));
                                    }
                                }

                                cardItems.add(new PaymentTypeItem(
                                        PaymentType.BONUS,
                                        this.getString(R.string.cards_screen_payment_type_bonus_card)));

                                cardItems.add(new PaymentTypeItem(
                                        PaymentType.CASH,
                                        this.getString(R.string.cards_screen_payment_type_cash)));

                                cardItems.add(new PaymentTypeItem(
                                        PaymentType.CARD_OFFLINE,
                                        this.getString(R.string.cards_screen_payment_type_card_offline)));


                                // A separate online row holds a single NotBoundedBankCard. The
                                // same instance is passed on to updateDefaultPaymentCard, so its
                                // id is the one that may become the stored default.
                                NotBoundedBankCard notBoundedCard = new NotBoundedBankCard();
                                cardItems.add(new PaymentTypeItem(
                                        PaymentType.CARD_ONLINE,
                                        this.getString(R.string.cards_screen_payment_type_card_online_not_bounded),
                                        Collections.singletonList(notBoundedCard),
                                        0));

                                // This runs only when the priority section is shown. It checks the
                                // stored default card against the cards just loaded.
                                this.updateDefaultPaymentCard(loadedCards, notBoundedCard);
                            }

                            // Each load makes a new adapter. Any selectedCardIndex set by the
                            // spinners is lost, and the rows read AppSettings afresh.
                            this.rvCards.setAdapter(new CardsAdapter(cardItems));

                            this.setLoading(false);
                        },

                        e -> {
                            this.setLoading(false);
                            Timber.e(e);
                        });

        this.subscriptions.add(sub);
    }

    /**
     * Returns the set difference loaded minus old. It relies on BoundedBankCard's equals and
     * hashCode, and duplicates in the loaded list collapse. Example: old {A, B} and loaded {A, B,
     * C} give {C}.
     */
    private Set<BoundedBankCard> getNewCards(List<BoundedBankCard> oldCards, List<BoundedBankCard> loadedCards) {
        Set<BoundedBankCard> newCards = new HashSet<>(loadedCards);
        newCards.removeAll(oldCards);
        return newCards;
    }

    /**
     * Keeps the stored default card id pointing at something that exists. If it matches neither
     * the not-bound card's id nor the binding id of any loaded card, it is reset to the not-bound
     * id; the default payment type is left as it is. For example, after the default card is
     * unbound, the next load moves the default to the not-bound card. A null stored id fails both
     * checks and is replaced too.
     */
    private void updateDefaultPaymentCard(List<BoundedBankCard> boundedCards, NotBoundedBankCard notBoundedCard) {
        String defaultCardId = AppSettings.getDefaultPaymentCardId();

        if (notBoundedCard.getId().equals(defaultCardId)) {
            return;
        }

        boolean isDefaultCardBound = false;
        for (BoundedBankCard boundedCard : boundedCards) {
            if (boundedCard.getBindingId().equals(defaultCardId)) {
                isDefaultCardBound = true;
                break;
            }
        }

        if (!isDefaultCardBound) {
            AppSettings.setDefaultPaymentCardId(notBoundedCard.getId());
        }
    }



    private void setLoading(boolean loading) {
        // The progress bar and the list swap places, so the user cannot touch the list while a
        // request is running.
        this.pbLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        this.rvCards.setVisibility(loading ? View.GONE : View.VISIBLE);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Loading is cleared for every returning screen first. A branch that starts verifyCardPay
        // then turns it back on.
        this.setLoading(false);

        switch (requestCode) {
            case REQUEST_CODE_BIND_CARD:
                if (resultCode == Activity.RESULT_OK) {
                    this.loadCardBindings(true);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    this.showInfoDialog(this.getString(R.string.cards_screen_card_not_bounded));
                }
                break;
            case REQUEST_CODE_DEPOSIT:
                if (resultCode == Activity.RESULT_OK) {
                    // Without a stored response there is nothing to verify, so the flow just ends
                    // quietly.
                    if (this.depositResponse != null) {
                        this.verifyCardPay(this.depositResponse.getOperationId(), this.depositResponse.getBankOrderId());
                    }  else {
                        this.setLoading(false);
                    }
                } else {
                    // Any non-OK deposit result, cancel included, is reported as a declined
                    // payment.
                    this.showInfoDialog(this.getString(R.string.cards_screen_payment_declined));
                    this.setLoading(false);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a deposit to the bonus card from the given card for the given amount. On success it
     * opens the payment form in PaymentWebActivity, and onActivityResult verifies the payment
     * later.
     */
    private void beginCardPay(PaymentCard card, BigDecimal value) {
        this.setLoading(true);

        long orderId = 0;

        BeginCardPayRequest req =
                new BeginCardPayRequest(
                        AppSettings.getUserId(),
                        orderId,
                        Optional.of(card),
                        value,
                        PaymentWebActivity.SUCCESS_URL,
                        PaymentWebActivity.FAILURE_URL);

        Subscription sub = req.getBeginCardPayData().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(
                        response -> {
                            // The response is stored before the checks. A failed response is never
                            // used, because the web screen is started only by a response that
                            // passes them, and that one overwrites it.
                            this.depositResponse = response;

                            if (response.isApiSuccess() && response.getErrorCode() == 0 && !TextUtils.isEmpty(response.getFormUrl())) {
                                Intent intent = PaymentWebActivity.getCallingIntent(
                                        this.getActivity(),
                                        this.getString(R.string.payment_web_screen_title_deposit),
                                        response.getFormUrl());

                                this.startActivityForResult(intent, REQUEST_CODE_DEPOSIT);

                            } else if (!TextUtils.isEmpty(response.getErrorMessage())) {
                                this.setLoading(false);
                                this.showInfoDialog(response.getErrorMessage());

                            } else {
                                this.setLoading(false);
                                this.showInfoDialog(this.getString(R.string.order_details_screen_begin_pay_error));
                            }
                        },

                        e -> {
                            this.setLoading(false);
                            this.showInfoDialog(this.getString(R.string.order_details_screen_begin_pay_error));
                            Timber.e(e);
                        });

        this.subscriptions.add(sub);
    }

    /**
     * The second and last step of a deposit. It asks the server whether the operation finished and
     * reports the outcome in a dialog.
     */
    private void verifyCardPay(long operationId, String bankOrderId) {
        this.setLoading(true);
        VerifyCardPayRequest req = new VerifyCardPayRequest(AppSettings.getUserId(), 0, operationId, bankOrderId);
        Subscription sub = req.getVerifyCardPayData().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(
                        response -> {
                            // Loading is cleared first for every outcome. Each branch then only
                            // picks the message.
                            this.setLoading(false);

                            if (response.isApiSuccess() && response.getErrorCode() == 0) {
                                this.showInfoDialog(this.getString(R.string.order_details_screen_payment_successful));

                            } else if (!TextUtils.isEmpty(response.getErrorMessage())) {
                                this.showInfoDialog(response.getErrorMessage());

                            } else {
                                this.showInfoDialog(this.getString(R.string.order_details_screen_begin_pay_error));

                            }
                        },

                        e -> {
                            this.setLoading(false);
                            this.showInfoDialog(this.getString(R.string.order_details_screen_begin_pay_error));
                            Timber.e(e);
                        });

        this.subscriptions.add(sub);
    }



    /**
     * Confirming stores CARD_ONLINE as the default type and the card's getId as the default card.
     * notifyDataSetChanged then makes every row read AppSettings again and move the check mark.
     * Callers do not use the returned dialog.
     */
    private AlertDialog showDefaultCardDialog(BoundedBankCard card) {
        String message = this.getString(R.string.cards_screen_dialog_default_message_card, card.getCardLabel());
        return new AlertDialog.Builder(this.getContext()).setMessage(message).
                setPositiveButton(R.string.cards_screen_dialog_default_positive, (di, i) -> {
                    AppSettings.setDefaultPaymentType(PaymentType.CARD_ONLINE);
                    AppSettings.setDefaultPaymentCardId(card.getId());
                    this.rvCards.getAdapter().notifyDataSetChanged();
                }).
                setNegativeButton(R.string.cards_screen_dialog_default_negative, (di, i) -> di.dismiss()).
                show();
    }

    /**
     * Lists the cards by label. Picking one opens the amount dialog and then begins payment with
     * that card.
     */
    private void showDepositCardDialog(List<PaymentCard> cards) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setItems(
                Stream.of(cards).map(PaymentCard::getCardLabel).toList().toArray(new CharSequence[cards.size()]), (di, i) -> {
                    PaymentCard card = cards.get(i);
                    this.showDepositAmountDialog(amount -> {
                        this.beginCardPay(card, amount);
                    });
                });
        builder.setTitle(R.string.cards_screen_deposit_source);
        builder.show();
    }

    /**
     * Asks for an amount and passes it to actionOk. Input is limited to the number class, so the
     * text parsed into BigDecimal is digits, like "500" giving 500. A blank or whitespace-only
     * entry does not call actionOk.
     */
    private void showDepositAmountDialog(Consumer<BigDecimal> actionOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        FrameLayout frameLayout = new FrameLayout(builder.getContext());

        EditText input = new EditText(builder.getContext());
        // The EditText must be added to the FrameLayout first. Only then does getLayoutParams
        // return FrameLayout params, which extend MarginLayoutParams, so the side margins below
        // can be applied.
        frameLayout.addView(input);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        int sideMargin = this.getResources().getDimensionPixelSize(R.dimen.standard_margin);
        ViewGroup.LayoutParams inputLayoutParams = input.getLayoutParams();
        if (inputLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams)inputLayoutParams).leftMargin = sideMargin;
            ((ViewGroup.MarginLayoutParams)inputLayoutParams).rightMargin = sideMargin;
            input.setLayoutParams(inputLayoutParams);
        }

        builder.setMessage(R.string.cards_screen_enter_deposit_amount).
                setView(frameLayout).
                setPositiveButton(R.string.cards_screen_button_deposit, (di, i) -> {
                    String sum = input.getText().toString();
                    // The trim check covers whitespace only; the untrimmed text is what gets
                    // parsed.
                    if (sum.trim().length() > 0) {
                        di.dismiss();
                        actionOk.accept(new BigDecimal(sum));
                    }
                }).
                setNegativeButton(R.string.cards_screen_button_deposit_cancel, (di, i) -> di.dismiss()).
                show();

        // Opens the soft keyboard on the field once the dialog is showing, so the user can type
        // right away.
        new KeyboardHelper(builder.getContext()).setImeVisibility(input, true);
    }



    /**
     * Asks the user to confirm before unbindCard sends the request.
     */
    private void showUnbindCardDialog(BoundedBankCard card) {
        new AlertDialog.Builder(this.getContext()).
                setMessage(this.getString(R.string.cards_screen_dialog_unbind_message, card.getCardLabel())).
                setPositiveButton(R.string.cards_screen_dialog_unbind_positive, (di, i) -> {
                    this.unbindCard(card);
                    di.dismiss();
                }).
                setNegativeButton(R.string.cards_screen_dialog_unbind_negative, (di, i) -> di.dismiss()).
                show();
    }



    /**
     * A header row. A null action hides the action text (INVISIBLE, so it keeps its space), and
     * showDivider toggles the divider line.
     */
    private static class Section {
        final String title;
        final Runnable action;
        final String actionName;
        final boolean showDivider;

        Section(String title, Runnable action, String actionName, boolean showDivider) {
            this.title = title;
            this.action = action;
            this.actionName = actionName;
            this.showDivider = showDivider;
        }
    }

    /**
     * One payment method row. paymentCards is empty for methods without a card, which gives a
     * selectedCardIndex of -1. For card rows the spinner updates selectedCardIndex, and a row
     * click reads it.
     */
    private static class PaymentTypeItem {
        final PaymentType type;
        final String label;
        final List<? extends PaymentCard> paymentCards;
        int selectedCardIndex;

        PaymentTypeItem(PaymentType type, String label) {
            this(type, label, Collections.emptyList(), -1);
        }

        PaymentTypeItem(PaymentType type, String label, List<? extends PaymentCard> paymentCards, int selectedCardIndex) {
            this.type = type;
            this.label = label;
            this.paymentCards = paymentCards;
            this.selectedCardIndex = selectedCardIndex;
        }
    }

    /**
     * Holds the header's title, action text and divider views for bindSection.
     */
    private static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView tvSectionName;
        TextView tvAction;
        View vDivider;

        SectionViewHolder(View view) {
            super(view);

            this.tvSectionName = (TextView) view.findViewById(R.id.tvSectionName);
            this.tvAction = (TextView) view.findViewById(R.id.tvAction);
            this.vDivider = view.findViewById(R.id.vDivider);
        }
    }

    /**
     * Holds the views of a payment method row: label, card spinner and check mark.
     */
    private static class PaymentTypeViewHolder extends RecyclerView.ViewHolder {
        TextView tvPaymentType;
        Spinner spCards;

        ImageView ivSelected;

        /**
         * Created once in bindPaymentType and kept with the holder, so a recycled row clears and
         * refills it instead of making a new one.
         */
        ArrayAdapter<String> cardsAdapter;

        PaymentTypeViewHolder(View view) {
            super(view);

            this.tvPaymentType = (TextView) view.findViewById(R.id.tvPaymentType);
            this.spCards = (Spinner) view.findViewById(R.id.spCards);

            this.ivSelected = (ImageView) view.findViewById(R.id.ivSelected);
        }
    }

    /**
     * Holds the bonus card's number, type and balance text views.
     */
    private static class BonusCardViewHolder extends RecyclerView.ViewHolder {
        TextView tvCardNum;
        TextView tvCardType;
        TextView tvBalance;

        BonusCardViewHolder(View view) {
            super(view);

            this.tvCardNum = (TextView) view.findViewById(R.id.tvCardNum);
            this.tvCardType = (TextView) view.findViewById(R.id.tvCardType);
            this.tvBalance = (TextView) view.findViewById(R.id.tvBalance);
        }
    }

    /**
     * Holds a bound card's label and the icon that opens its menu.
     */
    private static class BoundedCardViewHolder extends RecyclerView.ViewHolder {
        TextView tvLabel;
        ImageView ivActions;

        BoundedCardViewHolder(View view) {
            super(view);

            this.tvLabel = (TextView) view.findViewById(R.id.tvCardLabel);
            this.ivActions = (ImageView) view.findViewById(R.id.ivActions);
        }
    }

    /**
     * Shows a raw list of mixed items, and the view type is chosen by each item's class. It is an
     * inner class so row actions can call the fragment's dialogs and requests.
     */
    private class CardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List items;

        CardsAdapter(List items) {
            this.items = items;
            // Stable ids come from getItemId, which uses each item's hashCode.
            this.setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            // The numbers 0 to 3 returned here must match the cases in onCreateViewHolder and
            // onBindViewHolder.
            Object item = this.items.get(position);

            if (item instanceof Section) {
                return 0;
            } else if (item instanceof BonusCard) {
                return 1;
            } else if (item instanceof BoundedBankCard) {
                return 2;
            } else if (item instanceof PaymentTypeItem) {
                return 3;
            }

            // Any item of another class fails here, so loadCardBindings must add only these four
            // kinds.
            throw new RuntimeException("Unknown view type for: " + item);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    return new SectionViewHolder(this.inflate(R.layout.list_item_payment_section, parent));
                case 1:
                    return new BonusCardViewHolder(this.inflate(R.layout.list_item_bonus_card, parent));
                case 2:
                    return new BoundedCardViewHolder(this.inflate(R.layout.list_item_bank_card, parent));
                case 3:
                    return new PaymentTypeViewHolder(this.inflate(R.layout.list_item_payment_type, parent));
                default:
                    throw new RuntimeException("Unknown view type : " + viewType);
            }
        }

        private View inflate(int resourceId, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            return inflater.inflate(resourceId, viewGroup, false);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // The view type is worked out again so that each case can cast both the holder and the
            // item safely.
            int viewType = this.getItemViewType(position);
            switch (viewType) {
                case 0:
                    this.bindSection((SectionViewHolder)viewHolder, (Section) this.items.get(position));
                    break;
                case 1:
                    this.bindBonusCard((BonusCardViewHolder)viewHolder, (BonusCard) this.items.get(position));
                    break;
                case 2:
                    this.bindBoundedCard(((BoundedCardViewHolder)viewHolder), (BoundedBankCard) this.items.get(position));
                    break;
                case 3:
                    this.bindPaymentType(((PaymentTypeViewHolder)viewHolder), (PaymentTypeItem) this.items.get(position));
                    break;
            }
        }

        private void bindSection(SectionViewHolder vh, Section section) {
            vh.tvSectionName.setText(section.title);
            if (section.action == null) {
                // INVISIBLE rather than GONE keeps the header's height the same for sections with
                // and without an action.
                vh.tvAction.setVisibility(View.INVISIBLE);
            } else {
                vh.tvAction.setVisibility(View.VISIBLE);
                vh.tvAction.setText(section.actionName);
            }

            // The listener is set even when the action is null, so a reused holder does not keep
            // an earlier section's click action.
            vh.tvAction.setOnClickListener(v -> {
                if (section.action != null) {
                    section.action.run();
                }
            });

            vh.vDivider.setVisibility(section.showDivider ? View.VISIBLE : View.GONE);
        }

        private void bindBoundedCard(BoundedCardViewHolder vh, BoundedBankCard boundedCard) {

            vh.tvLabel.setText(boundedCard.getCardLabel());

            // Each card row gets the three-dot icon that opens the default/unbind menu.
            vh.ivActions.setBackground(AppCompatResources.getDrawable(vh.itemView.getContext(), R.drawable.dots_vertical));
            vh.ivActions.setOnClickListener(v -> {
                // The popup is built with CustomPopupTheme over the fragment's activity so it uses
                // that style.
                ContextThemeWrapper wrapper = new ContextThemeWrapper(CardsFragment.this.getActivity(), R.style.CustomPopupTheme);
                PopupMenu popupMenu = new PopupMenu(wrapper, vh.ivActions);
                popupMenu.inflate(R.menu.menu_bank_card);
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.action_bank_card_default:
                            CardsFragment.this.showDefaultCardDialog(boundedCard);
                            return true;

                        case R.id.action_bank_card_unbind:
                            CardsFragment.this.showUnbindCardDialog(boundedCard);
                            return true;

                        default:
                            // Unknown menu items return false so the menu does not treat them as
                            // handled.
                            return false;
                    }

                });
                popupMenu.show();
            });
        }

        private void bindBonusCard(BonusCardViewHolder vh, BonusCard bonusCard) {
            vh.tvCardNum.setText(CardsFragment.this.getString(R.string.cards_screen_card_num, bonusCard.getCardNumber()));
            vh.tvCardType.setText(CardsFragment.this.getString(R.string.cards_screen_card_type, bonusCard.getTypeName()));
            // The balance is printed as the BonusCard's balance value followed by the currency
            // string.
            vh.tvBalance.setText(String.format("%s %s", bonusCard.getBalance(), CardsFragment.this.getResources().getString(R.string.common_rub)));
        }

        /**
         * Binds a payment method row and decides whether it carries the check mark.
         */
        private void bindPaymentType(PaymentTypeViewHolder vh, PaymentTypeItem paymentTypeItem) {
            vh.tvPaymentType.setText(paymentTypeItem.label);

            boolean isSelected = false;
            // A card row is checked only when the default type matches and the stored card id is
            // one of its cards; a cardless row only needs the type to match. Example: type
            // CARD_ONLINE with the not-bound id checks the not-bound row but not the bound cards
            // row.
            if (paymentTypeItem.paymentCards.size() > 0) {
                if (AppSettings.getDefaultPaymentType() == paymentTypeItem.type) {

                    String selectedCardId = AppSettings.getDefaultPaymentCardId();
                    for (PaymentCard card : paymentTypeItem.paymentCards) {
                        if (card.getId().equals(selectedCardId)) {
                            isSelected = true;
                            break;
                        }
                    }
                }
            } else {
                if (AppSettings.getDefaultPaymentType() == paymentTypeItem.type) {
                    isSelected = true;
                }
            }

            if (isSelected) {
                vh.ivSelected.setImageDrawable(AppCompatResources.getDrawable(vh.itemView.getContext(), R.drawable.check_green));
                vh.ivSelected.setVisibility(View.VISIBLE);
            } else {
                vh.ivSelected.setVisibility(View.GONE);
            }

            // The spinner is shown only for card rows whose first card is not the not-bound
            // placeholder, which means the bound cards row.
            if (paymentTypeItem.paymentCards.size() > 0 && !NotBoundedBankCard.NOT_BOUNDED_ID.equals(paymentTypeItem.paymentCards.get(0).getId())) {
                if (vh.cardsAdapter == null) {
                    vh.cardsAdapter = new ArrayAdapter<>(vh.itemView.getContext(), android.R.layout.simple_spinner_dropdown_item);
                }

                // Clearing first matters because a recycled holder still holds the labels of the
                // row it showed before.
                vh.cardsAdapter.clear();
                vh.cardsAdapter.addAll(Stream.of(paymentTypeItem.paymentCards).map(PaymentCard::getCardLabel).toList());
                vh.spCards.setAdapter(vh.cardsAdapter);
                // setAdapter puts the chooser back on the first card; it shows the stored default
                // card when that is one of this row's cards.
                vh.spCards.setSelection(Math.max(0, Stream.of(paymentTypeItem.paymentCards).map(PaymentCard::getId).toList().indexOf(AppSettings.getDefaultPaymentCardId())));
                // A new listener is set on every bind, so its initial flag starts over each time.
                vh.spCards.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // The first callback comes from setting the adapter, not from the user
                    private boolean initial = true;

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The index is updated even on the first callback, so a row click always
                        // uses the card on screen.
                        paymentTypeItem.selectedCardIndex = position;

                        // Only a pick made by the user changes the stored card id. The default
                        // payment type stays as it is until the row itself is clicked.
                        if (!this.initial) {
                            AppSettings.setDefaultPaymentCardId(paymentTypeItem.paymentCards.get(paymentTypeItem.selectedCardIndex).getId());
                        }

                        this.initial = false;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                vh.spCards.setVisibility(View.VISIBLE);

            } else {
                vh.spCards.setVisibility(View.GONE);
            }

            // A row click makes its type the default, and for CARD_ONLINE rows its card too.
            // Redrawing all rows then moves the check mark to this row.
            vh.itemView.setOnClickListener(v -> {
                AppSettings.setDefaultPaymentType(paymentTypeItem.type);
                if (paymentTypeItem.type == PaymentType.CARD_ONLINE) {
                    // For CARD_ONLINE rows the card comes from selectedCardIndex, the card the
                    // spinner shows (the stored default when it is one of the row's cards), and
                    // the not-bound row always uses 0.
                    AppSettings.setDefaultPaymentCardId(paymentTypeItem.paymentCards.get(paymentTypeItem.selectedCardIndex).getId());
                }
                this.notifyDataSetChanged();
            });
        }

        @Override
        public long getItemId(int position) {
            // Uses the item's hashCode as its id. Two equal items get the same id.
            return this.items.get(position).hashCode();
        }

        @Override
        public int getItemCount() {
            // Counts every mixed item: headers, the bonus card, bank cards and payment method
            // rows.
            return this.items.size();
        }

    }

}
