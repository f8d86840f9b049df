/*
 * Hosts the QR-payment onboarding pager and a tab strip that mirrors its pages. Tab selection
 * toggles the OK button so that it shows only on the last page. The OK button and the close icon
 * both lead to onDismissOnboarding, which records that the hint is no longer shown and then
 * finishes the activity.
 */
package ru.ixsalia.activities.onboarding

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.view.WindowCompat
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import ru.ixsalia.AppSettings
import ru.ixsalia.R
import ru.ixsalia.activities.BaseActivity

/**
 * Show QR-payment hints for users.
 */
class PaymentOnboardingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_onboarding)
        val insetsController = WindowCompat.getInsetsController(window, findViewById(R.id.vOnboardingRoot))
        // Light bar appearance makes the system bar icons dark, so they stay visible on the white
        // bar colors set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            insetsController?.isAppearanceLightStatusBars = true
            insetsController?.isAppearanceLightNavigationBars = true
            window.navigationBarColor = Color.WHITE
            window.statusBarColor = Color.WHITE
        }
        val vpHintsPager = findViewById<ViewPager2>(R.id.vpOnboarding)
        val btnOk = findViewById<Button>(R.id.btnOk)
        btnOk.setOnClickListener {
            onDismissOnboarding()
        }
        val tlPagerIndicator = findViewById<com.google.android.material.tabs.TabLayout>(R.id.tlPagerIndicator)
        val adapter = OnboardingPagerAdapter(this)
        vpHintsPager.adapter = adapter
        findViewById<View>(R.id.ivClose).setOnClickListener {
            onDismissOnboarding()
        }
        // The mediator adds one tab per adapter item and keeps the selection in step with swiping.
        // The empty callback leaves the tabs unlabeled, so they only mark the position.
        TabLayoutMediator(tlPagerIndicator, vpHintsPager) { tab, index ->
        }.attach()
        tlPagerIndicator.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                updateSkipBtn(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                updateSkipBtn(tab)
            }

            // The OK button is shown only on the last page
            private fun updateSkipBtn(tab: TabLayout.Tab?) {
                // With four pages tabCount - 1 is 3, so only position 3 shows the button. A null
                // tab gives a null position, which never matches and hides the button.
                btnOk.visibility = if (tab?.position == tlPagerIndicator.tabCount - 1) View.VISIBLE else View.GONE
            }

        })
    }

    /**
     * Both the close icon and OK reach this, so leaving before the last page also turns the hint
     * off.
     */
    private fun onDismissOnboarding() {
        // Here user has finished onboarding
        AppSettings.setShowQrPaymentHint(this, false)
        finish()
    }
}
