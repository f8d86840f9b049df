/*
 * Builds one onboarding page fragment per pager position by pairing a content drawable with a
 * picture drawable and passing both to PaymentOnboardingFragment.create.
 */
package ru.ixsalia.activities.onboarding

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import ru.ixsalia.R

class OnboardingPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
    override fun createFragment(position: Int): Fragment {
        val res = when(position) {
            0 -> Pair(R.drawable.onboarding_content_1, R.drawable.onboarding_pic_1)
            1 -> Pair(R.drawable.onboarding_content_2, R.drawable.onboarding_pic_2)
            2 -> Pair(R.drawable.onboarding_content_3, R.drawable.onboarding_pic_3)
            3 -> Pair(R.drawable.onboarding_content_4, R.drawable.onboarding_pic_4)
            else -> throw IllegalArgumentException()
        }
        return PaymentOnboardingFragment.create(res.first, res.second)
    }

    override fun getItemCount(): Int {
        // This count must match the branches in createFragment, because the pager only asks for
        // positions 0 to 3 and any other position throws.
        return 4
    }
}
