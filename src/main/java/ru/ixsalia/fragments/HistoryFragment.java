/*
 * Shows the client's history in three tabs (active, finished, canceled) and refreshes it every 15
 * seconds while the fragment is resumed. setupView fills a ViewPager with the three tab fragments.
 * onResume starts a Timer whose ticks are posted to the main thread and call refreshHistory,
 * unless the last sync ended less than half a period ago. refreshHistory fetches the history and
 * passes the same list to each tab's parse method, and each sync stamps lastSyncTimestamp. onPause
 * cancels both the timer and any request in flight, and onResume creates both again.
 */
package ru.ixsalia.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import ru.ixsalia.AppSettings;
import ru.ixsalia.R;
import ru.ixsalia.commands.GetClientHistoryRequest;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class HistoryFragment extends Fragment {

    private ViewPagerAdapter adapter;
    private CompositeSubscription pauseResumeSubscriptions = new CompositeSubscription();

    /**
     * One tick every 15000 ms; a tick is skipped when the last sync ended within half that, 7500
     * ms.
     */
    private static final long REFRESH_PERIOD_MILLIS = 15000L;
    private Timer ordersSyncTimer;
    /**
     * Starts at 0, so the first tick always refreshes, because now minus 0 is far above 7500.
     */
    private long lastSyncTimestamp;
    /**
     * Bound to the looper of the thread that builds the fragment; Timer ticks post through it so
     * refreshHistory runs there rather than on the Timer's own thread.
     */
    private final Handler handler = new Handler();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupView(view);
    }

    private void setupView(@NonNull View view) {
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        ViewPager viewPager = view.findViewById(R.id.pager);

        adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new ActiveSeancesFragment(), "Активные");
        adapter.addFragment(new FinishedSeancesFragment(), "Завершенные");
        adapter.addFragment(new CanceledSeancesFragment(), "Отмененные");
        viewPager.setAdapter(adapter);
        // A limit equal to the page count keeps all three pages alive, so each tab can take
        // history updates while it is off screen.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        tabLayout.setupWithViewPager(viewPager);
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.select();
    }

    private void refreshHistory() {
        // Fresh maps on each call; outputs is captured by the subscriber, which is why onNext
        // copies into it instead of reassigning it.
        HashMap<String, Object> inputs = new HashMap<>();
        HashMap<String, Object> outputs = new HashMap<>();

        Subscriber<HashMap<String, Object>> sub = new Subscriber<HashMap<String, Object>>() {
            @Override
            public void onCompleted() {
                // The timestamp is set when a request ends, not when it starts. Example: a request
                // ends at 23 s, so the tick at 30 s sees 7000 ms, which is under 7500, and skips.
                lastSyncTimestamp = System.currentTimeMillis();

                // A missing code shows an error toast; a code other than "1", a missing
                // ClientHistory or an empty list leaves the tabs unchanged.
                if (outputs.containsKey("code")) {
                    if (Objects.requireNonNull(outputs.get("code")).toString().equals("1")) {
                        if (outputs.containsKey("ClientHistory")) {
                            List<Map> clientHistory =
                                    (List<Map>) outputs.get("ClientHistory");
                            if (!clientHistory.isEmpty()) {
                                // Indexes 0, 1 and 2 follow the addFragment order in setupView. The
                                // pager gives the pages it shows: after a restore these are its saved
                                // pages, not the ones added to the adapter.
                                ViewPager viewPager = getView().findViewById(R.id.pager);
                                // Each cast relies on the page order used in setupView.
                                ActiveSeancesFragment activeSeancesFragment = (ActiveSeancesFragment) adapter.instantiateItem(viewPager, 0);
                                activeSeancesFragment.parseActiveSeances(clientHistory);
                                FinishedSeancesFragment finishedSeancesFragment = (FinishedSeancesFragment) adapter.instantiateItem(viewPager, 1);
                                finishedSeancesFragment.parseFinishedSeances(clientHistory);
                                CanceledSeancesFragment canceledSeancesFragment = (CanceledSeancesFragment) adapter.instantiateItem(viewPager, 2);
                                canceledSeancesFragment.parseCanceledSeances(clientHistory);
                            }
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Ошибка.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors also stamp the time, so a failing server is retried no more often than a
                // working one.
                lastSyncTimestamp = System.currentTimeMillis();
                Toast.makeText(getContext(), "error " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(HashMap<String, Object> hashMap) {
                // Each emission replaces the stored reply, so only the last one is read in
                // onCompleted.
                outputs.clear();
                outputs.putAll(hashMap);
            }
        };

        inputs.clear();
        inputs.put("UserId", AppSettings.getUserId());
        inputs.put("CardNumber", AppSettings.getCardNumber());

        final Subscription subscription = new GetClientHistoryRequest(inputs).GetClientHistoryData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sub);

        // Kept in the composite so that onPause can cancel it.
        pauseResumeSubscriptions.add(subscription);
    }

    /**
     * The fragment and title lists are parallel, so a page and its title share one index.
     */
    public static class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new composite is needed because onPause unsubscribed the previous one.
        pauseResumeSubscriptions = new CompositeSubscription();

        // The first tick comes only after one full period, so no refresh happens at the moment the
        // fragment resumes.
        ordersSyncTimer = new Timer();
        ordersSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Posting moves the check and the request onto the handler's thread, where the
                // views are touched.
                handler.post(() -> {
                    long fromLastSync = System.currentTimeMillis() - lastSyncTimestamp;
                    if (fromLastSync > REFRESH_PERIOD_MILLIS / 2) {
                        refreshHistory();
                    } else {
                        Timber.d("Skipping sync, previous sync was %d seconds ago", fromLastSync);
                    }
                });
            }
        }, REFRESH_PERIOD_MILLIS, REFRESH_PERIOD_MILLIS);
    }

    @Override
    public void onPause() {
        // The null check covers onPause being called before onResume has created these objects.
        if (pauseResumeSubscriptions != null) {
            pauseResumeSubscriptions.unsubscribe();
        }

        if (ordersSyncTimer != null) {
            // Stops future ticks; a new Timer is built on the next onResume.
            ordersSyncTimer.cancel();
        }

        super.onPause();
    }
}
